/*
 * architect.js: the page side of a world. The SDK inlines it in place of
 * <script src="architect://architect.js"></script>. Objects are registered by id; the SDK calls
 * getObject(id) with their triggers, onLoaded, onClick and onLocationChanged, and the page sends
 * JSON messages to the engine through the PlatformBridge.
 */
var AR = {
	i: { objects: {}, nextId: 1 },

	noop: function () {},

	/* Sends a message to the engine; queued messages are batched by the SDK. */
	callAsync: function (message) {
		PlatformBridge.callAsync(JSON.stringify(message));
	},

	/* Sends a message to the engine and returns its answer. */
	callSync: function (message) {
		return PlatformBridge.callSync(JSON.stringify(message));
	},

	/* Gives an object a no-op for each trigger and callback that it does not define. */
	withDefaults: function (object) {
		var triggers = object.triggers || {};
		["onEnterFieldOfVision", "onExitFieldOfVision", "onClick"].forEach(function (name) {
			triggers[name] = triggers[name] || AR.noop;
		});
		object.triggers = triggers;
		["onLoaded", "onClick", "onLocationChanged"].forEach(function (name) {
			object[name] = object[name] || AR.noop;
		});
		return object;
	},

	/* Registers an object with the world and returns its id. */
	register: function (object) {
		object.id = AR.i.nextId++;
		AR.i.objects[object.id] = AR.withDefaults(object);
		return object.id;
	},

	/* Destroys all objects of the world. */
	destroyAll: function () {
		AR.i.objects = {};
		AR.callAsync({ is: "AR.i.contextInterface.destroyAll" });
	}
};

/* Returns the object with the given id, or an object that ignores every call. */
function getObject(id) {
	return AR.i.objects[id] || AR.withDefaults({});
}
