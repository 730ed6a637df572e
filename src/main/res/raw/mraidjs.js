// MRAID bridge injected by MRAIDView. The ad calls the public functions; they reach native code
// by loading mraid://<command>?<arguments>, and native code answers through the mraid._ functions.
(function () {
    var state = "loading";
    var placementType = "inline";
    var viewable = false;
    var features = {};
    var listeners = {};
    var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var screenSize = { width: 0, height: 0 };

    var mraid = window.mraid = {};

    // native calls

    mraid._call = function (command, args) {
        var query = [];
        if (args) {
            for (var name in args) {
                if (args.hasOwnProperty(name) && args[name] !== undefined && args[name] !== null) {
                    query.push(encodeURIComponent(name) + "=" + encodeURIComponent(String(args[name])));
                }
            }
        }
        window.location.href = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
    };

    // events

    mraid._fireEvent = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(window, args);
        }
    };

    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
    };

    mraid.removeEventListener = function (event, listener) {
        if (!listeners[event]) return;
        if (!listener) {
            listeners[event] = [];
            return;
        }
        var i = listeners[event].indexOf(listener);
        if (i >= 0) listeners[event].splice(i, 1);
    };

    // values set by native code

    mraid._setState = function (value) { state = value; };
    mraid._setPlacementType = function (value) { placementType = value; };
    mraid._setIsViewable = function (value) { viewable = value; };
    mraid._addFeature = function (feature) { features[feature] = true; };
    mraid._setExpandPropertyUseCustomClose = function (value) { expandProperties.useCustomClose = value; };
    mraid._setExpandSize = function (width, height) {
        expandProperties.width = width;
        expandProperties.height = height;
    };
    mraid._setOrientationPropertyAllowOrientationChange = function (value) { orientationProperties.allowOrientationChange = value; };
    mraid._setOrientationPropertyForceOrientation = function (value) { orientationProperties.forceOrientation = value; };
    mraid._setResizePropertyCustomClosePosition = function (value) { resizeProperties.customClosePosition = value; };
    mraid._setResizePropertyAllowOffscreen = function (value) { resizeProperties.allowOffscreen = value; };
    mraid._setResizePosition = function (x, y, width, height) {
        resizeProperties.offsetX = x;
        resizeProperties.offsetY = y;
        resizeProperties.width = width;
        resizeProperties.height = height;
    };
    mraid._setCurrentPosition = function (x, y, width, height) { currentPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setDefaultPosition = function (x, y, width, height) { defaultPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setMaxSize = function (width, height) { maxSize = { width: width, height: height }; };
    mraid._setScreenSize = function (width, height) { screenSize = { width: width, height: height }; };

    // public API

    mraid.getVersion = function () { return "2.0"; };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return viewable; };
    mraid.supports = function (feature) { return features[feature] === true; };

    mraid.getCurrentPosition = function () { return currentPosition; };
    mraid.getDefaultPosition = function () { return defaultPosition; };
    mraid.getMaxSize = function () { return maxSize; };
    mraid.getScreenSize = function () { return screenSize; };

    mraid.getExpandProperties = function () { return expandProperties; };
    mraid.setExpandProperties = function (properties) {
        for (var name in properties) expandProperties[name] = properties[name];
        mraid._call("expandProperties", {
            width: expandProperties.width,
            height: expandProperties.height,
            useCustomClose: expandProperties.useCustomClose
        });
    };
    mraid.useCustomClose = function (value) {
        mraid.setExpandProperties({ useCustomClose: value });
    };

    mraid.getOrientationProperties = function () { return orientationProperties; };
    mraid.setOrientationProperties = function (properties) {
        for (var name in properties) orientationProperties[name] = properties[name];
        mraid._call("orientationProperties", {
            allowOrientationChange: orientationProperties.allowOrientationChange,
            forceOrientation: orientationProperties.forceOrientation
        });
    };

    mraid.getResizeProperties = function () { return resizeProperties; };
    mraid.setResizeProperties = function (properties) {
        for (var name in properties) resizeProperties[name] = properties[name];
        mraid._call("resizeProperties", {
            width: resizeProperties.width,
            height: resizeProperties.height,
            offsetX: resizeProperties.offsetX,
            offsetY: resizeProperties.offsetY,
            customClosePosition: resizeProperties.customClosePosition,
            allowOffscreen: resizeProperties.allowOffscreen
        });
    };

    mraid.open = function (url) { mraid._call("open", { url: url }); };
    mraid.expand = function (url) { mraid._call("expand", url ? { url: url } : null); };
    mraid.resize = function () { mraid._call("resize"); };
    mraid.close = function () { mraid._call("close"); };
    mraid.log = function (message) { mraid._call("log", { message: message }); };
})();
