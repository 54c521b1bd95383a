/*
 * SCORM 1.2 run-time API for courseware played from the local SCORM web server.
 * CMWmlFragment copies this folder to <data>/dld/download/Scripts; a frameset page served there
 * loads it so that the SCO finds window.API (and API_1484_11 for SCORM 2004 content).
 * Values are kept for the page's lifetime in memory.
 */
(function (w) {
    var data = { "cmi.core.lesson_status": "not attempted", "cmi.core.entry": "ab-initio",
                 "cmi.core.lesson_location": "", "cmi.suspend_data": "", "cmi.core.score.raw": "" };
    var started = false, lastError = "0";
    function ok(v) { lastError = "0"; return v; }
    var api = {
        LMSInitialize: function () { started = true; return ok("true"); },
        LMSFinish: function () { started = false; return ok("true"); },
        LMSGetValue: function (k) {
            if (!started) { lastError = "301"; return ""; }
            return ok(data.hasOwnProperty(k) ? String(data[k]) : "");
        },
        LMSSetValue: function (k, v) {
            if (!started) { lastError = "301"; return "false"; }
            data[k] = String(v);
            return ok("true");
        },
        LMSCommit: function () { return ok(started ? "true" : "false"); },
        LMSGetLastError: function () { return lastError; },
        LMSGetErrorString: function (c) {
            return { "0": "No error", "301": "Not initialized" }[c] || "General error";
        },
        LMSGetDiagnostic: function (c) { return api.LMSGetErrorString(c || lastError); }
    };
    w.API = api;
    w.API_1484_11 = {
        Initialize: api.LMSInitialize, Terminate: api.LMSFinish,
        GetValue: api.LMSGetValue, SetValue: api.LMSSetValue, Commit: api.LMSCommit,
        GetLastError: api.LMSGetLastError, GetErrorString: api.LMSGetErrorString,
        GetDiagnostic: api.LMSGetDiagnostic
    };
})(window);
