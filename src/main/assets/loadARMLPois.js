/*
 * loadARMLPois.js: loads the points of interest of an ARML document into the world. Each Placemark
 * becomes an object registered with architect.js, with its name and its "longitude,latitude[,altitude]"
 * coordinates; onLoaded receives the list once the document has been read.
 */
function loadARMLPois(url, onLoaded) {
	var request = new XMLHttpRequest();
	request.onload = function () {
		var placemarks = request.responseXML.getElementsByTagName("Placemark");
		var pois = [];
		for (var i = 0; i < placemarks.length; i++) {
			var name = placemarks[i].getElementsByTagName("name")[0];
			var coordinates = placemarks[i].getElementsByTagName("coordinates")[0].textContent.trim().split(",");
			var poi = {
				name: name ? name.textContent : "",
				longitude: parseFloat(coordinates[0]),
				latitude: parseFloat(coordinates[1]),
				altitude: coordinates.length > 2 ? parseFloat(coordinates[2]) : undefined
			};
			AR.register(poi);
			pois.push(poi);
		}
		if (onLoaded) {
			onLoaded(pois);
		}
	};
	request.open("GET", url);
	request.send();
}
