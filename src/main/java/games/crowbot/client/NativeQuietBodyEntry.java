package games.crowbot.client;

import android.content.Intent;

import java.util.function.Consumer;

final class NativeQuietBodyEntry {
    static final String URI = "crowbot://open/body";
    static final long TIMEOUT_MS = 8_000;
    /**
     * The same path is written into BOOTSTRAP's script, so both must change together.
     */
    static final String PATH = "/v3/body-controls.html?quiet=body";

    interface Scheduler {
        Runnable after(long delay, Runnable task);
    }

    interface Host {
        boolean current();
        void evaluate(String script, Consumer<String> callback);
        void unavailable(boolean busy);
        void accepted();
    }

    static boolean matches(String action, String uri) {
        return Intent.ACTION_VIEW.equals(action) && URI.equals(uri);
    }

    /**
     * Identity checks against this field make callbacks from a cancelled or finished request do
     * nothing.
     */
    private Request pending;

    void request(Host host, Scheduler scheduler) {
        if (!host.current() || pending != null) return;
        Request next = new Request(host, scheduler);
        pending = next;
        // If this fires after the request has finished, complete ignores it because pending no
        // longer matches.
        next.cancelTimer = scheduler.after(TIMEOUT_MS, () -> complete(next, "unavailable"));
        evaluate(next);
    }

    /**
     * Also entered from the retry timer; a superseded request is dropped and a lost host cancels.
     */
    private void evaluate(Request request) {
        if (pending != request) return;
        if (!request.host.current()) {
            cancel();
            return;
        }
        try {
            request.host.evaluate(SCRIPT, result -> complete(request, result));
        } catch (RuntimeException ignored) {
            // A throwing evaluate is handled like an unavailable answer.
            complete(request, "unavailable");
        }
    }

    void cancel() {
        Request request = pending;
        // Cleared before running the hooks, so any callback that still arrives finds no matching
        // request.
        pending = null;
        if (request != null && request.cancelTimer != null) request.cancelTimer.run();
        if (request != null && request.cancelRetry != null) request.cancelRetry.run();
    }

    private void complete(Request request, String result) {
        if (pending != request) return;
        // A pending page answer is polled again until the timeout fires.
        if ("\"pending\"".equals(result) && request.host.current()) {
            // Keeps at most one retry scheduled at a time.
            if (request.cancelRetry == null) {
                request.cancelRetry = request.scheduler.after(100, () -> {
                    request.cancelRetry = null;
                    evaluate(request);
                });
            }
            return;
        }
        cancel();
        // With no current host, nothing is reported.
        if (!request.host.current()) return;
        if ("\"accepted\"".equals(result)) request.host.accepted();
        else request.host.unavailable("\"busy\"".equals(result));
    }

    private static final class Request {
        final Host host;
        final Scheduler scheduler;
        /**
         * Hooks returned by the scheduler that cancel the timeout and the pending retry.
         */
        Runnable cancelTimer, cancelRetry;
        Request(Host host, Scheduler scheduler) {
            this.host = host;
            this.scheduler = scheduler;
        }
    }

    /**
     * Returns unavailable if the page object is missing, its contract is not 1 or openBody is not
     * a function; otherwise calls openBody and returns accepted, pending if only requested, or
     * busy.
     */
    static final String SCRIPT = "(function(){try{var q=window.CrowBotQuietEntry;if(!q||q.contract!==1||typeof q.openBody!=='function')return 'unavailable';q.openBody();return q.accepted===true?'accepted':q.requested===true?'pending':'busy';}catch(e){return 'unavailable';}})()";

    /**
     * Within 8 seconds the page checks the service-worker registration, fetches the quiet body
     * page, checks its markers, a 4 MiB size cap and a build hash against the worker's health
     * reply, confirms the registration is unchanged, then replaces its location; on failure it
     * shows a retry button. An InvalidStateError from getRegistration in the top window retries
     * inside a hidden sandboxed same-origin iframe.
     */
    static final String BOOTSTRAP = """
<!doctype html><html lang="en"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<title>Body controls</title><style>
body{background:#080d14;color:#f4f2ff;font:18px/1.5 system-ui;padding:24px}
button{font:inherit;padding:12px 20px;margin-top:16px}
</style></head><body><h1>Body controls</h1>
<p id="status">Opening Body controls quietly…</p><button id="retry" hidden>Retry</button>
<script>
window.__crowbotQuietBodyRequested=true;
(function(){'use strict';var busy=false,path='/v3/body-controls.html?quiet=body';
  function health(worker){return new Promise(function(resolve,reject){
    var channel=new MessageChannel(),done=false,timer=setTimeout(function(){finish(null);},1500);
    function finish(data){if(done)return;done=true;clearTimeout(timer);channel.port1.close();channel.port2.close();
      if(data&&data.schema==='crowbot-worker-health/v1'&&/^[a-f0-9]{64}$/.test(data.build))resolve(data);else reject(Error('unavailable'));}
    channel.port1.onmessage=function(event){finish(event.data);};
    try{worker.postMessage({type:'crowbot:health'},[channel.port2]);}catch(e){finish(null);}
  });}
  async function framed(signal){
    // loadDataWithBaseURL has an HTTPS origin but no service-worker
    // client. Reuse the existing same-origin-embeddable Lab document
    // only as a script-disabled worker client; no Lab code can run.
    // Other site documents forbid framing. Old fallbacks stay inert.
    var frame=document.createElement('iframe'),abort;
    frame.hidden=true;frame.setAttribute('sandbox','allow-same-origin');frame.src='/assets/lab-v1/player/index.html';
    try{
      await new Promise(function(resolve,reject){
        abort=function(){reject(Error('unavailable'));};
        frame.onload=resolve;frame.onerror=abort;
        signal.addEventListener('abort',abort,{once:true});
        if(signal.aborted){abort();return;}document.body.appendChild(frame);
      });
      if(signal.aborted||frame.contentWindow.location.origin!==location.origin)throw Error('unavailable');
      return await verified(signal,frame.contentWindow);
    }finally{signal.removeEventListener('abort',abort);frame.remove();}
  }
  async function verified(signal,context){
    var service=context.navigator.serviceWorker,registration;
    try{registration=service?await service.getRegistration(location.origin+path):null;}
    catch(e){if(context===window&&e&&e.name==='InvalidStateError')return framed(signal);throw e;}
    var active=registration&&registration.active,controller=service&&service.controller;
    if(registration&&!active||controller&&controller!==active)throw Error('unavailable');
    var response=await context.fetch(path,{signal:signal,credentials:'same-origin',mode:'same-origin',cache:'reload'});
    var url=new URL(response.url,location.href);
    if(!response.ok||url.origin!==location.origin||!/^\\/v3\\/body-controls(?:\\.html)?$/.test(url.pathname))throw Error('unavailable');
    var html=await response.text(),head=html.slice(0,4096),build=head.match(/<meta name="crowbot-build" content="([a-f0-9]{64})">/);
    if(signal.aborted||html.length>4194304||!head.includes('<meta name="crowbot-quiet-entry" content="1">')||!build)throw Error('unavailable');
    if(active&&(await health(active)).build!==build[1])throw Error('unavailable');
    var current=service?await service.getRegistration(location.origin+path):null;
    if((current&&current.active)!==active||(service&&service.controller)!==controller||signal.aborted)throw Error('unavailable');
    return path;
  }
  async function open(){if(busy)return;busy=true;
    var status=document.getElementById('status'),retry=document.getElementById('retry');
    retry.hidden=true;status.textContent='Opening Body controls quietly…';
    var controller=new AbortController(),timer;
    try{
      var deadline=new Promise(function(resolve,reject){timer=setTimeout(function(){controller.abort();reject(Error('unavailable'));},8000);});
      var target=await Promise.race([verified(controller.signal,window),deadline]);
      clearTimeout(timer);location.replace(target);
    }catch(e){status.textContent='Body controls need the current CrowBot website. The creature has not been opened. Use CrowBot’s existing Update controls, then try this shortcut again.';retry.hidden=false;}
    finally{clearTimeout(timer);busy=false;}
  }
  document.getElementById('retry').addEventListener('click',open);void open();
})();
</script></body></html>
""";
}
