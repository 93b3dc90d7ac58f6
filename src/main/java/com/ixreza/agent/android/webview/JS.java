package com.ixreza.agent.android.webview;

/**
 * The script injected into monitored pages. It reports script errors and XHR timings through
 * ixrezaJsBridge, sends the page's data at its load event, and answers
 * window._ky_runtime.getData(url) with the same JSON: load, first-paint and DOM-ready times (ms)
 * and the resources ("wr", µs).
 */
public final class JS {
    private static final String SCRIPT = "(function(){if(window._ky_runtime)return;var B=window.ixrezaJsBridge;"
            + "function d(u){var p=window.performance,t=p.timing,s=t.navigationStart,w=[],r=p.getEntriesByType?p.getEntriesByType('resource'):[];"
            + "for(var i=0;i<r.length;i++)w.push({u:r[i].name,t:r[i].initiatorType,st:Math.round(r[i].startTime*1000),d:Math.round(r[i].duration*1000),s:r[i].transferSize||0});"
            + "return JSON.stringify({u:u||location.href,lt:(t.loadEventEnd||Date.now())-s,fp:t.responseStart-s,dr:t.domContentLoadedEventEnd-s,wr:w});}"
            + "window._ky_runtime={getData:d};"
            + "window.addEventListener('error',function(e){try{B.sendJsError(JSON.stringify({u:location.href,m:String(e.message),f:e.filename||'',"
            + "l:e.lineno||0,c:e.colno||0,s:e.error&&e.error.stack?String(e.error.stack):''}));}catch(x){}},true);"
            + "var X=window.XMLHttpRequest&&XMLHttpRequest.prototype,o=X&&X.open,n=X&&X.send;"
            + "if(X){X.open=function(m,u){this._ku=u;return o.apply(this,arguments);};X.send=function(){var q=this,b=Date.now();"
            + "q.addEventListener('loadend',function(){try{B.sendXhrData(JSON.stringify({u:String(q._ku),t:'xmlhttprequest',st:0,d:(Date.now()-b)*1000,"
            + "s:(!q.responseType||q.responseType=='text'?(q.responseText||'').length:0)}));}catch(x){}});return n.apply(this,arguments);};}"
            + "function l(){setTimeout(function(){try{B.sendPage(location.href,d(location.href));}catch(x){}},0);}"
            + "if(document.readyState=='complete')l();else window.addEventListener('load',l);})();";

    private JS() {
    }

    /** The script for a page; it is the same for every URL. */
    public static String getJs(String url) {
        return SCRIPT;
    }
}
