// Media stream bridge injected by MediaStream. The page calls the public functions; they reach
// native code by loading mnstream://<action>?<arguments>, and native code reports back through
// the mnstream._on* functions, which call the page's on* handlers when set.
(function () {
    var mnstream = window.mnstream = {};

    // handlers the page may set
    mnstream.onopen = null;
    mnstream.onclose = null;
    mnstream.onerror = null;
    mnstream.onfailed = null;
    mnstream.onidletimeout = null;

    mnstream._call = function (action, args) {
        var query = [];
        if (args) {
            for (var name in args) {
                if (args.hasOwnProperty(name) && args[name] !== undefined && args[name] !== null) {
                    query.push(encodeURIComponent(name) + "=" + encodeURIComponent(String(args[name])));
                }
            }
        }
        window.location.href = "mnstream://" + action + (query.length ? "?" + query.join("&") : "");
    };

    function fire(handler) {
        if (typeof mnstream[handler] === "function") mnstream[handler]();
    }

    // called by native code
    mnstream._onopen = function () { fire("onopen"); };
    mnstream._onclose = function () { fire("onclose"); };
    mnstream._onerror = function () { fire("onerror"); };
    mnstream._onfailed = function () { fire("onfailed"); };
    mnstream._onidletimeout = function () { fire("onidletimeout"); };

    // url: websocket url of the stream; connectTimeout, idleTimeout: milliseconds (0 = none)
    mnstream.open = function (url, connectTimeout, idleTimeout) {
        mnstream._call("open", { url: url, ct: connectTimeout || 0, it: idleTimeout || 0 });
    };

    mnstream.reconnect = function (url, connectTimeout, idleTimeout) {
        mnstream._call("reconnect", { url: url, ct: connectTimeout || 0, it: idleTimeout || 0 });
    };

    mnstream.close = function () { mnstream._call("close"); };
    mnstream.mute = function () { mnstream._call("mute"); };
    mnstream.unmute = function () { mnstream._call("unmute"); };

    // Places the native video over the given element (or rectangle in CSS pixels).
    // videoOrientation: orientation of the stream's picture (0 none, 1-4 as the stream reports).
    mnstream.position = function (element, videoOrientation) {
        var r = element.getBoundingClientRect ? element.getBoundingClientRect() : element;
        mnstream._call("position", {
            x: r.left !== undefined ? r.left : r.x,
            y: r.top !== undefined ? r.top : r.y,
            w: r.width,
            h: r.height,
            uo: window.orientation || 0,
            vo: videoOrientation || 0
        });
    };
})();
