/*
 * Connects web content to Android speech recognition, text-to-speech and ambient PCM microphone
 * capture using versioned JSON messages. receive parses each command into a Request tied to the
 * host generation and dispatches it. Replies go back through the request's reply proxy, tagged
 * with its session and request ids. A shared NativeMicrophoneOwnership decides whether ambient
 * capture, recognition or a web lease holds the microphone. Recognition, web grants and most
 * speech wait in afterNativeRelease until native capture has been released. suspend, invalidate
 * and close tear down in a fixed order: ambient capture, web leases, release waits, recognition,
 * then speech.
 */
package games.crowbot.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Bridges native speech recognition, speech synthesis and ambient microphone capture to web content. */
final class NativeSpeechBridge {
  static final String BRIDGE = "CrowBotNativeSpeech";

  enum RecognitionRoute { INSTALLED, ON_DEVICE, UNAVAILABLE }

  /**
   * Without processLocally the installed service is always used. With it, the route depends only
   * on on-device availability, and UNAVAILABLE is reported by beginRecognition as
   * language-not-supported.
   */
  static RecognitionRoute recognitionRoute(boolean processLocallyRequested, boolean onDeviceAvailable) {
    if (!processLocallyRequested) return RecognitionRoute.INSTALLED;
    return onDeviceAvailable ? RecognitionRoute.ON_DEVICE : RecognitionRoute.UNAVAILABLE;
  }

  /**
   * Decides when a requested stop may finish: only after a final result was actually emitted and
   * the phrase has ended. Example: stopping, result(true,true), then endSpeech() gives
   * completesStop true; a later result(false,…) clears both flags again.
   */
  static final class RecognitionFinalState {
    private boolean latestFinal, phraseEnded;
    void invalidate() { latestFinal = phraseEnded = false; }
    void endSpeech() { phraseEnded = true; }
    /**
     * A final result that emitted nothing does not count as final, and any interim result reopens
     * the phrase.
     */
    void result(boolean isFinal, boolean emitted) {
      latestFinal = isFinal && emitted;
      if (!isFinal) phraseEnded = false;
    }
    boolean completesStop(boolean stopping) { return stopping && latestFinal && phraseEnded; }
  }

  /**
   * generation identifies the current document and active gates most commands. microphone asks for
   * the permission asynchronously, and microphoneChanged is called after native or web ownership
   * changes.
   */
  interface Host {
    long generation();
    boolean active();
    void microphone(Consumer<Boolean> granted);
    default void microphoneChanged() {}
  }

  private static final class Request {
    final SpeechOperation operation; final JavaScriptReplyProxy reply;
    /**
     * getString throws when sessionId or requestId is missing, and blank or over-128-character ids
     * are rejected. Either failure happens before receive holds a Request, so no reply can be
     * sent.
     */
    Request(JSONObject m, long generation, JavaScriptReplyProxy proxy) throws JSONException {
      String session=m.getString("sessionId"), id=m.getString("requestId");
      if(session.isBlank()||id.isBlank()||session.length()>128||id.length()>128) throw new JSONException("invalid_id");
      operation = new SpeechOperation(session,id,generation); reply=proxy;
    }
  }

  /**
   * Bundle key read only from non-final results; its first entry is appended to the first
   * transcript.
   */
  private static final String EXTRA_UNSTABLE_TEXT =
      "android.speech.extra.UNSTABLE_TEXT";
  /**
   * Bundle flag in partial results that marks a partial as final.
   */
  private static final String EXTRA_FINAL_RESULT = "final_result";
  /**
   * Five-minute minimum input length requested for continuous recognition.
   */
  private static final int CONTINUOUS_MINIMUM_LENGTH_MS = 300_000;

  private final Context context; private final Handler main; private final Host host;
  private final NativeMicrophoneOwnership microphones = new NativeMicrophoneOwnership();
  /**
   * Maps each request waiting for native release to its 5 s timeout. Request does not override
   * equals, so keys match by identity.
   */
  private final Map<Request,Runnable> releaseWaits = new LinkedHashMap<>();
  /**
   * Stop requests for the current capture; they are answered only when finishAmbient reports the
   * real outcome.
   */
  private final ArrayList<Request> ambientStops = new ArrayList<>();
  private final RecognitionFinalState hearingFinal = new RecognitionFinalState();
  private final NativeAmbientAudio ambientDriver;
  /**
   * hearing and speaking are the single active recognition and speech requests. lastAmbient and
   * its companion fields keep the outcome of the last closed capture so a late stop gets the same
   * answer.
   */
  private Request discovery, voiceDiscovery, ambient, lastAmbient, hearing, speaking;
  private NativeMicrophoneOwnership.Token ambientOwner, recognitionOwner;
  private String ambientScope, lastAmbientScope, lastAmbientReason, lastAmbientEvidence, utteranceId;
  private long ambientEpoch, lastAmbientEpoch;
  private boolean lastAmbientReleased, hearingStarted, hearingContinuous, hearingStopping;
  private boolean hearingAudioStarted, hearingSpeechStarted, hearingAudioEnded;
  private Runnable initializationTimeout, synthesisTimeout;
  private Runnable recognitionTimeout;
  private TextToSpeech tts; private boolean ttsReady, ttsFinished, closed;
  private SpeechRecognizer recognizer;

  NativeSpeechBridge(Context context, Handler main, Host host){
    this.context = context.getApplicationContext(); this.main = main; this.host = host;
    // The driver checks this gate before capturing. Capture continues only while this operation is
    // still the ambient request, no recognition or speech is active, the token is current and
    // RECORD_AUDIO is still granted.
    ambientDriver = new NativeAmbientAudio(this.context, main, op -> ambient != null
        && ambient.operation == op && valid(ambient) && hearing == null && speaking == null
        && microphones.current(ambientOwner, host.generation(), host.active())
        && this.context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED);
    // If the engine has not reported within 10 s, initialization is treated as finished with
    // ttsReady false. Pending discovery requests are then answered instead of waiting forever.
    initializationTimeout=()->{
      if(closed||ttsFinished) return;
      ttsFinished=true;
      if(discovery!=null) capabilities(discovery);
      if(voiceDiscovery!=null) voices(voiceDiscovery);
    };
    main.postDelayed(initializationTimeout,10_000);
    try {
      // The init callback is reposted to the main handler, cancels the timeout and answers the
      // stored discovery requests again with the real readiness. If that throws, readiness is
      // dropped and voice discovery receives synthesis-unavailable.
      tts=new TextToSpeech(this.context,status->main.post(()->{
        if(closed) return;
        main.removeCallbacks(initializationTimeout);
        ttsFinished=true;
        ttsReady=status==TextToSpeech.SUCCESS;
        try {
          if(discovery!=null) capabilities(discovery);
          if(voiceDiscovery!=null) voices(voiceDiscovery);
        } catch (RuntimeException ignored) {
          ttsReady=false;
          if(voiceDiscovery!=null) error(voiceDiscovery,"error","synthesis-unavailable");
        }
      }));
      // Every callback goes through speechEvent or a posted check against utteranceId. Events from
      // an utterance that has been cancelled or replaced are therefore dropped.
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
        @Override public void onStart(String id){ speechEvent(id,"speech.start",null); }
        @Override public void onDone(String id){ speechEvent(id,"speech.end",null); }
        @Override public void onError(String id){ speechEvent(id,"speech.error","synthesis-failed"); }
        @Override public void onError(String id,int code){ speechEvent(id,"speech.error","synthesis-failed"); }
        @Override public void onRangeStart(String id,int start,int end,int frame){ main.post(()->{
          if(speaking!=null&&id.equals(utteranceId))
            emit(speaking,"speech.boundary",json("charIndex",start,"charLength",Math.max(0,end-start),"name","word"));
        }); }
      });
    } catch(RuntimeException unavailable){ ttsFinished=true; }
  }

  /**
   * Input is dropped after close, when null, or when over 32768 chars. While the host is inactive,
   * only ambient.stop and microphone.web-release run, so teardown can still be confirmed. The
   * version is checked after the Request exists, so a wrong version gets an invalid-request reply.
   */
  void receive(String raw,JavaScriptReplyProxy proxy){
    if(closed||raw==null||raw.length()>32_768) return; Request r=null;
    try {
      JSONObject m=new JSONObject(raw); String cmd=m.getString("command");
      if(!host.active()&&!"ambient.stop".equals(cmd)&&!"microphone.web-release".equals(cmd)) return;
      r=new Request(m,host.generation(),proxy);
      if(m.optInt("v",0)!=1) throw new JSONException("unsupported_version");
      switch(cmd){
        // The request is stored so TTS initialization can answer it again once readiness is known.
        case "capabilities": discovery=r; capabilities(r); break;
        case "voices.list": voiceDiscovery=r; voices(r); break;
        case "ambient.start": startAmbient(r,m); break;
        case "ambient.ack": ackAmbient(r,m); break;
        case "ambient.stop": stopAmbient(r,m); break;
        case "recognition.start": startRecognition(r,m); break;
        // If listening has not begun (release or permission still pending), the request is
        // cancelled outright. Otherwise the code marks stopping, replaces the deadline with 15 s
        // and calls stopListening. It completes at once if a final result after phrase end was
        // already seen. A repeated stop while stopping does nothing.
        case "recognition.stop": if(owns(hearing,r,m)){ if(!hearingStarted) cancelRecognition(true); else if(recognizer!=null&&!hearingStopping){ Request active=hearing; hearingStopping=true; recognitionDeadline(active,15_000); recognizer.stopListening(); if(hearing==active&&valid(active)&&hearingFinal.completesStop(hearingStopping)) completeStoppedRecognition(active); } } break;
        // A reply is always sent; an empty targetRequestId tells the page that nothing matched.
        case "recognition.cancel": String c=owns(hearing,r,m)?hearing.operation.requestId:""; if(!c.isEmpty())cancelRecognition(true); emit(r,"cancelled",json("targetRequestId",c)); break;
        case "microphone.web-acquire": acquireWebMicrophone(r,m); break;
        case "microphone.web-release": releaseWebMicrophone(r,m); break;
        case "speech.speak": speak(r,m);break;
        case "speech.cancel": String s=owns(speaking,r,m)?speaking.operation.requestId:""; if(!s.isEmpty())cancelSpeech(true); emit(r,"cancelled",json("targetRequestId",s)); break;
        default: error(r,"error","unsupported-command");
      }
    } catch(Exception ignored){
      // If the failing request had already become the active ambient, recognition or speech
      // request, that activity is torn down as well as reported.
      if(r!=null){
        if(r==ambient) { error(r,"error","invalid-request"); stopAmbientInternal("capture-unavailable"); }
        else if(r==hearing) finishRecognition(r,"service-error"); else if(r==speaking) { error(r,"speech.error","synthesis-failed"); cancelSpeech(false); }
        else error(r,"error","invalid-request");
      }
    }
  }
  /**
   * The session must own the active request. An empty targetRequestId matches whichever request is
   * active in that session; a non-empty one must equal its id.
   */
  private boolean owns(Request active,Request call,JSONObject o){ String target=o.optString("targetRequestId",""); return active!=null&&active.operation.owns(call.operation.sessionId)&&(target.isEmpty()||target.equals(active.operation.requestId)); }
  private boolean valid(Request r){ return r!=null&&!closed&&r.operation.accepts(host.generation(),host.active(),false); }
  private void emit(Request r,String type,JSONObject body){ emit(r,type,body,false); }
  /**
   * Terminal events pass the activity check so they still reach a suspended page, but the
   * generation must still match. Nothing is sent when the WebView lacks WEB_MESSAGE_LISTENER. The
   * body is mutated with v, type and ids, and posting failures are swallowed.
   */
  private void emit(Request r,String type,JSONObject body,boolean terminalDuringSuspension){ if(r==null||closed||!r.operation.accepts(host.generation(),terminalDuringSuspension||host.active(),false)||!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))return; try{body.put("v",1).put("type",type).put("sessionId",r.operation.sessionId).put("requestId",r.operation.requestId); r.reply.postMessage(body.toString());}catch(JSONException|RuntimeException ignored){}}
  private void error(Request r,String type,String c){ emit(r,type,json("error",c,"message",c)); }
  /**
   * Takes alternating key and value arguments; json("a",1,"b",2) yields {"a":1,"b":2}. Keys must
   * be Strings.
   */
  private static JSONObject json(Object... p){ JSONObject o=new JSONObject(); try{ for(int i=0;i<p.length;i+=2) o.put((String)p[i],p[i+1]); }catch(JSONException e){throw new IllegalArgumentException(e);} return o; }
  /**
   * On-device recognition needs API 31 (S); any platform exception counts as unavailable.
   */
  private boolean onDeviceAvailable() { try { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(context); } catch (RuntimeException ignored) { return false; } }
  /**
   * Recognition counts as available if either an installed service was selected or on-device
   * recognition exists. Ambient PCM limits advertised here (2048 samples per block, one
   * outstanding block, 1 s ack timeout) describe what the driver is told to honour.
   */
  private void capabilities(Request r){ RecognitionServiceSelection.Choice service=recognitionServiceChoice(); emit(r,"capabilities",json("recognitionAvailable",service.component!=null||onDeviceAvailable(),"onDeviceRecognitionAvailable",onDeviceAvailable(),"recognitionService",service.component==null?"":service.component,"configuredRecognitionService",service.configured==null?"":service.configured,"recognitionServiceSelection",service.reason,"ttsReady",ttsReady,"ttsInitializing",!ttsFinished,"maxSpeechInputLength",TextToSpeech.getMaxSpeechInputLength(),"mayUseNetwork",true,"recognitionServiceMayUseNetwork",true,"ambientPcm",json("supported",true,"protocol",1,"encoding","pcm_s16le","maxBlockSamples",2048,"maxOutstandingBlocks",1,"ackTimeoutMs",1000L,"timingBasis","monotonic_read_observation","mayUseNetwork",false))); }
  private static String scope(JSONObject o) throws JSONException { Object v=o.get("scopeId"); if(v instanceof String && NativeMicrophoneOwnership.validScope((String)v))return(String)v; throw new JSONException("invalid_scope"); }
  private static long integer(JSONObject o,String k) throws JSONException { Object v=o.get(k); if(!NativeMicrophoneOwnership.safePositiveInteger(v))throw new JSONException("invalid_integer"); return((Number)v).longValue(); }
  private static String target(JSONObject o) throws JSONException { Object v=o.get("targetRequestId"); if(!(v instanceof String)||((String)v).isBlank()||((String)v).length()>128)throw new JSONException("invalid_target"); return(String)v; }
  /**
   * The generation, session, targetRequestId and scopeId must all match the owner. A malformed
   * target or scope throws and is handled by receive.
   */
  private boolean ambientTarget(Request owner,String ownerScope,Request call,JSONObject m) throws JSONException { return owner!=null&&owner.operation.generation==call.operation.generation&&owner.operation.sessionId.equals(call.operation.sessionId)&&owner.operation.requestId.equals(target(m))&&ownerScope.equals(scope(m)); }
  private JSONObject ambientFormat(String scope,long epoch,NativeAmbientAudio.Format f,long anchor){ return json("scopeId",scope,"captureEpoch",epoch,"sampleRate",f.sampleRate,"channels",f.channels,"encoding","pcm_s16le","audioSource",f.audioSource,"recorderBytes",f.recorderBytes,"timingBasis","monotonic_read_observation","anchorWallMs",anchor); }
  /**
   * Rejections in order are invalid-scope, missing consent, then busy, and opt-in is recorded
   * before the busy check. After permission the callback checks that the request is still current.
   * requireRelease runs before the driver starts. Listener events are accepted only for the
   * current request, the epoch returned by start and a still-current token.
   */
  private void startAmbient(Request r,JSONObject m) throws JSONException { String scope; try{scope=scope(m);}catch(JSONException e){Object raw=m.opt("scopeId");rejectAmbient(r,raw instanceof String?(String)raw:"","invalid-scope");return;} if(!Boolean.TRUE.equals(m.opt("consent"))){rejectAmbient(r,scope,"not-allowed");return;} microphones.optIn(host.generation()); if(ambient!=null||hearing!=null||speaking!=null||!valid(r)){rejectAmbient(r,scope,"busy");return;} NativeMicrophoneOwnership.Token owner=microphones.reserveNative(r.operation,NativeMicrophoneOwnership.Kind.AMBIENT,host.generation(),host.active()); if(owner==null){rejectAmbient(r,scope,"busy");return;} ambient=r;ambientScope=scope;ambientEpoch=0;ambientOwner=owner; host.microphone(granted->{ if(ambient!=r||!microphones.current(owner,host.generation(),host.active())||!valid(r))return; if(!granted){finishAmbient(r,0,"permission-unavailable",true,"not-acquired");return;} microphones.requireRelease(owner); NativeAmbientAudio.Start started=ambientDriver.start(r.operation,true,new NativeAmbientAudio.Listener(){public void started(SpeechOperation op,long epoch,NativeAmbientAudio.Format f,long anchor){ if(ambient==r&&ambientEpoch==epoch&&microphones.current(owner,host.generation(),host.active()))emit(r,"ambient.started",ambientFormat(scope,epoch,f,anchor)); } public void block(SpeechOperation op,NativeAmbientAudio.Block b){ if(ambient==r&&ambientEpoch==b.epoch&&microphones.current(owner,host.generation(),host.active())){JSONObject body=ambientFormat(scope,b.epoch,b.format,b.anchorWallMs);try{body.put("sequence",b.sequence).put("firstSample",b.firstSample).put("samples",b.samples).put("pcm16leBase64",b.pcm16leBase64).put("readStartedOffsetUs",b.readStartedOffsetUs).put("readCompletedOffsetUs",b.readCompletedOffsetUs);}catch(JSONException e){throw new IllegalArgumentException(e);}emit(r,"ambient.pcm",body);} } public void closed(SpeechOperation op,long epoch,String reason,boolean released){ finishAmbient(r,epoch,reason,released,released?"audio-record-release-returned":"unverified"); }}); if(started.status==NativeAmbientAudio.StartStatus.STARTED) ambientEpoch=started.epoch; else finishAmbient(r,0,"capture-unavailable",true,"not-acquired"); }); }
  /**
   * The rejection is recorded as the last outcome so a later stop is answered identically; the
   * capture epoch is always 0 because nothing started.
   */
  private void rejectAmbient(Request r,String scope,String reason){ lastAmbient=r;lastAmbientScope=scope;lastAmbientEpoch=0;lastAmbientReason=reason;lastAmbientReleased=true;lastAmbientEvidence="not-acquired"; emit(r,"ambient.closed",json("scopeId",scope,"captureEpoch",0,"reason",reason,"released",true,"releaseEvidence","not-acquired")); r.operation.finish(); }
  /**
   * A missing captureEpoch matches any epoch. A numeric 0 matches only a capture that never
   * started, since integer accepts only positive values. Otherwise the value must be a positive
   * integer equal to the epoch; e.g. "3" throws.
   */
  private static boolean stopEpochMatches(JSONObject m,long epoch)throws JSONException{if(!m.has("captureEpoch"))return true;Object value=m.get("captureEpoch");return value instanceof Number&&((Number)value).doubleValue()==0?epoch==0:integer(m,"captureEpoch")==epoch;}
  /**
   * Acks for another target, or for an epoch that is no longer current, are silently ignored.
   */
  private void ackAmbient(Request r,JSONObject m) throws JSONException { if(ambientTarget(ambient,ambientScope,r,m)){ long epoch=integer(m,"captureEpoch"),sequence=integer(m,"sequence"); if(epoch==ambientEpoch)ambientDriver.ack(ambient.operation,epoch,sequence); } }
  /**
   * For the running capture, the stop is queued and answered from finishAmbient. For the last
   * closed capture, its stored outcome is replayed. Anything else is stale-owner.
   */
  private void stopAmbient(Request r,JSONObject m) throws JSONException { if(ambientTarget(ambient,ambientScope,r,m)){ if(!stopEpochMatches(m,ambientEpoch)){error(r,"error","stale-owner");return;} ambientStops.add(r); stopAmbientInternal("cancelled"); } else if(ambientTarget(lastAmbient,lastAmbientScope,r,m)&&stopEpochMatches(m,lastAmbientEpoch)) ambientStopReply(r,lastAmbientScope,lastAmbientEpoch,lastAmbientReason,lastAmbientReleased,lastAmbientEvidence); else error(r,"error","stale-owner"); }
  /**
   * The token is cancelled first. A started capture (epoch above 0) is stopped through the driver,
   * which later calls closed; one not yet started finishes immediately as not-acquired.
   */
  private void stopAmbientInternal(String reason){ if(ambient==null)return; microphones.cancel(ambientOwner); if(ambientEpoch>0)ambientDriver.stop(ambient.operation,ambientEpoch,reason); else finishAmbient(ambient,0,reason,true,"not-acquired"); }
  private void ambientStopReply(Request r,String scope,long epoch,String reason,boolean released,String evidence){ emit(r,"ambient.stopped",json("scopeId",scope,"captureEpoch",epoch,"reason",reason,"released",released,"releaseEvidence",evidence),true); r.operation.finish(); }
  /**
   * Ignored unless owner is still current. Current state is cleared and copied to the last fields
   * before any event is sent. The closed event is sent as terminal, then queued stops are
   * answered, then the operation and ownership are finished and the host is notified.
   */
  private void finishAmbient(Request owner,long epoch,String reason,boolean released,String evidence){ if(ambient!=owner)return; NativeMicrophoneOwnership.Token token=ambientOwner; String scope=ambientScope;ambient=null;ambientOwner=null;ambientScope=null;ambientEpoch=0;lastAmbient=owner;lastAmbientScope=scope;lastAmbientEpoch=epoch;lastAmbientReason=reason;lastAmbientReleased=released;lastAmbientEvidence=evidence; emit(owner,"ambient.closed",json("scopeId",scope,"captureEpoch",epoch,"reason",reason,"released",released,"releaseEvidence",evidence),true);for(Request stop:new ArrayList<>(ambientStops))ambientStopReply(stop,scope,epoch,reason,released,evidence);ambientStops.clear(); owner.operation.finish(); microphones.finish(token,released); host.microphoneChanged(); }
  /**
   * Stops ambient capture as source-replaced and waits for native release, with a 5 s timeout that
   * reports microphone-release-unverified. Whichever side removes the map entry first wins, and
   * the other then does nothing. After release the request is checked again: stale gives
   * stale-owner, and a throwing action gives audio-capture.
   */
  private void afterNativeRelease(Request request,Runnable release,Consumer<String> failure){ if(!valid(request)) return; Runnable wait=new Runnable(){@Override public void run(){if(releaseWaits.remove(request)!=this)return;microphones.cancelWait(request.operation);failure.accept("microphone-release-unverified");}}; releaseWaits.put(request,wait); main.postDelayed(wait,5_000); stopAmbientInternal("source-replaced"); microphones.whenNativeReleased(request.operation,()->{ Runnable pending=releaseWaits.remove(request); if(pending==null)return; main.removeCallbacks(pending); if(!valid(request)){failure.accept("stale-owner");return;} try{release.run();}catch(RuntimeException error){failure.accept("audio-capture");} }); }
  private void cancelReleaseWait(Request request){ if(request==null)return; Runnable wait=releaseWaits.remove(request); if(wait!=null)main.removeCallbacks(wait); microphones.cancelWait(request.operation); }
  /**
   * Invalid scope reports released true, while refusal or busy reports what rememberWebNotAcquired
   * returns; each of these finishes the request at once. Otherwise a lease is requested, granted
   * after native release, and released again on any failure, with released reported as the
   * opposite of lease.granted.
   */
  private void acquireWebMicrophone(Request r,JSONObject m)throws JSONException{String scope;try{scope=scope(m);}catch(JSONException e){Object value=m.opt("scopeId");webAcquireError(r,value instanceof String?(String)value:"","invalid-scope",true);r.operation.finish();return;}boolean granted=Boolean.TRUE.equals(m.opt("consent"));if(!granted){webAcquireError(r,scope,"not-allowed",microphones.rememberWebNotAcquired(r.operation,scope));r.operation.finish();return;}NativeMicrophoneOwnership.WebLease lease=microphones.requestWeb(r.operation,scope,host.generation(),host.active());if(lease==null){webAcquireError(r,scope,"busy",microphones.rememberWebNotAcquired(r.operation,scope));r.operation.finish();return;}afterNativeRelease(r,()->{if(!microphones.grantWeb(lease,host.generation(),host.active())){webAcquireError(r,scope,"stale-owner",!lease.granted);microphones.releaseWeb(r.operation,r.operation.requestId,scope);return;}emit(r,"microphone.web-acquired",json("scopeId",scope));},reason->{webAcquireError(r,scope,reason,!lease.granted);microphones.releaseWeb(r.operation,r.operation.requestId,scope);});}
  private void webAcquireError(Request r,String scope,String reason,boolean released){emit(r,"error",json("scopeId",scope,"error",reason,"message",reason,"released",released,"releaseEvidence",released?"not-acquired":"unverified"));}
  /**
   * Pending release waits of the matching acquire are cancelled first, so a grant cannot land
   * after the release. The reply is always sent, as terminal, so it also reaches a suspended page.
   */
  private void releaseWebMicrophone(Request r,JSONObject m)throws JSONException{String scope=scope(m),requestId=target(m);NativeMicrophoneOwnership.WebLease matching=microphones.findWeb(r.operation,requestId,scope);if(matching!=null)for(Request pending:new ArrayList<>(releaseWaits.keySet()))if(pending.operation==matching.operation)cancelReleaseWait(pending);boolean released=microphones.releaseWeb(r.operation,requestId,scope);emit(r,"microphone.web-released",json("scopeId",scope,"targetRequestId",requestId,"released",released),true);r.operation.finish();host.microphoneChanged();}
  boolean microphoneReserved() { return microphones.nativeReserved(); }
  boolean webMicrophoneGrantAllowed() { return microphones.webGrantAllowed(host.generation()); }
  void awaitMicrophoneRelease(Object operation, Runnable released) {
    // Ambient capture is stopped first; otherwise the native release awaited below might never
    // happen.
    stopAmbientInternal("source-replaced");
    microphones.whenNativeReleased(operation, released);
  }
  void cancelMicrophoneWait(Object operation) { microphones.cancelWait(operation); }
  /**
   * Both document hooks tell ownership the current generation's document closed; only the
   * destroyed flag differs.
   */
  void documentCommitted() { microphones.documentClosed(host.generation(), false); }
  void webDocumentDestroyed() { microphones.documentClosed(host.generation(), true); }
  private String configuredRecognitionService() {
    try {
      // Reads the system's configured recognition service. Unflatten then flatten normalizes the
      // name, and an unparsable value becomes null.
      String flat = Settings.Secure.getString(context.getContentResolver(), "voice_recognition_service");
      ComponentName parsed = flat == null ? null : ComponentName.unflattenFromString(flat);
      return parsed == null ? null : parsed.flattenToString();
    } catch (RuntimeException ignored) { return null; }
  }

  private RecognitionServiceSelection.Choice recognitionServiceChoice() {
    String configured = configuredRecognitionService();
    ArrayList<String> candidates = new ArrayList<>();
    try {
      for (ResolveInfo service : context.getPackageManager().queryIntentServices(
          new Intent(RecognitionService.SERVICE_INTERFACE), 0)) {
        ServiceInfo info = service.serviceInfo;
        // Only enabled, exported services in enabled applications are candidates.
        if (info != null && info.enabled && info.exported
            && info.applicationInfo != null && info.applicationInfo.enabled) {
          candidates.add(new ComponentName(info.packageName, info.name).flattenToString());
        }
      }
    } catch (RuntimeException ignored) {
      // If the package query fails, no component is chosen and the reason says why.
      return new RecognitionServiceSelection.Choice(configured, null, "service-query-unavailable");
    }
    return RecognitionServiceSelection.select(configured, candidates);
  }

  /**
   * Voices are sorted by name for a stable order, and voices marked not installed are left out.
   * Before the engine is ready the list is empty. The error field is non-empty only once
   * initialization finished without success.
   */
  private void voices(Request r){ JSONArray array=new JSONArray(); if(ttsReady&&tts!=null){ Set<Voice> all=tts.getVoices(); Voice defaultVoice=tts.getDefaultVoice(); if(all!=null){ ArrayList<Voice> sorted=new ArrayList<>(all); sorted.sort(Comparator.comparing(Voice::getName)); for(Voice v:sorted) if(v.getFeatures()==null||!v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) array.put(json("voiceId",v.getName(),"name",v.getName(),"lang",v.getLocale().toLanguageTag(),"localService",!v.isNetworkConnectionRequired(),"default",defaultVoice!=null&&defaultVoice.getName().equals(v.getName()))); } } emit(r,"voices",json("voices",array,"ready",ttsReady,"initializing",!ttsFinished,"error",ttsFinished&&!ttsReady?"synthesis-unavailable":"")); }
  /**
   * Any previous recognition is cancelled with an aborted notice. hearing is set before the
   * release wait so stop and cancel can already find this request.
   */
  private void startRecognition(Request request,JSONObject body) { cancelRecognition(true); hearing=request; afterNativeRelease(request,()->beginRecognition(request,body),reason->finishRecognition(request,reason)); }
  private void beginRecognition(Request request,JSONObject body) {
    if(hearing!=request||!valid(request))return;
    // Reservation happens only after native release, so it fails with busy if another owner took
    // the microphone meanwhile.
    NativeMicrophoneOwnership.Token owner=microphones.reserveNative(request.operation,
        NativeMicrophoneOwnership.Kind.RECOGNITION,host.generation(),host.active());
    if(owner==null){finishRecognition(request,"busy");return;}
    recognitionOwner=owner;
    host.microphone(granted->{
      if(hearing!=request||!valid(request)||!microphones.current(owner,host.generation(),host.active()))return;
      if(!granted){finishRecognition(request,"not-allowed");return;}
      try{
        RecognitionRoute route=recognitionRoute(body.optBoolean("processLocally",false),onDeviceAvailable());
        if(route==RecognitionRoute.UNAVAILABLE){finishRecognition(request,"language-not-supported");return;}
        boolean onDevice=route==RecognitionRoute.ON_DEVICE;
        RecognitionServiceSelection.Choice service=onDevice?null:recognitionServiceChoice();
        ComponentName recognitionService=service==null||service.component==null?null:ComponentName.unflattenFromString(service.component);
        String configured=service==null?configuredRecognitionService():service.configured;
        // Without on-device routing an installed service is required; none gives
        // service-not-allowed.
        if(!onDevice&&recognitionService==null){finishRecognition(request,"service-not-allowed");return;}
        recognizer=onDevice&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.S
            ?SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
            :SpeechRecognizer.createSpeechRecognizer(context,recognitionService);
        // The release requirement is registered only once a recognizer exists that must later be
        // destroyed.
        microphones.requireRelease(owner);
        hearingContinuous=body.optBoolean("continuous",false);
        hearingStopping=false;
        hearingAudioStarted=hearingSpeechStarted=hearingAudioEnded=false;
        // Per-session flags are reset so nothing from a previous request leaks into this one.
        hearingFinal.invalidate();
        recognizer.setRecognitionListener(new RecognitionListener(){
        // start and audiostart are emitted once, and never after audio ended or once stopping.
        @Override public void onReadyForSpeech(Bundle p){ if(hearing==request&&valid(request)&&!hearingAudioStarted&&!hearingAudioEnded&&!hearingStopping){ hearingAudioStarted=true; emit(request,"recognition.start",json("onDevice",onDevice,"mayUseNetwork",!onDevice,"service",service==null?"":service.component,"configuredService",configured==null?"":configured,"serviceSelection",service==null?"on-device":service.reason)); emit(request,"recognition.audiostart",json()); } }
        // New speech invalidates the final state, because a final result seen earlier no longer
        // ends the current phrase.
        @Override public void onBeginningOfSpeech(){ if(hearing==request&&valid(request)&&hearingAudioStarted&&!hearingAudioEnded){ hearingFinal.invalidate(); if(!hearingStopping&&!hearingSpeechStarted){ hearingSpeechStarted=true; emit(request,"recognition.speechstart",json()); } } } @Override public void onRmsChanged(float rmsdB) {} @Override public void onBufferReceived(byte[] buffer) {}
        // In continuous mode without a stop, only speechend is sent and listening goes on.
        // Otherwise audio ends, and the stop completes if its conditions hold. If no stop is
        // pending, a 15 s deadline waits for results.
        @Override public void onEndOfSpeech(){ if(hearing!=request||!valid(request))return; hearingFinal.endSpeech(); if(hearingContinuous&&!hearingStopping){if(hearingSpeechStarted){hearingSpeechStarted=false;emit(request,"recognition.speechend",json());}}else{endRecognitionAudio(request);if(hearingFinal.completesStop(hearingStopping))completeStoppedRecognition(request);else if(!hearingStopping)recognitionDeadline(request,15_000);} }
        @Override public void onError(int code){ finishRecognition(request,recognitionError(code)); }
        @Override public void onResults(Bundle p){ results(request,p,true); finishRecognition(request,null); }
        // A partial counts as emitted only if final, or if interim results were requested and text
        // existed. If audio already ended, the phrase counts as ended at once.
        @Override public void onPartialResults(Bundle p){ if(hearing!=request||!valid(request))return; boolean finalResult=p!=null&&p.getBoolean(EXTRA_FINAL_RESULT,false); boolean emitted=(finalResult||body.optBoolean("interimResults",false))&&results(request,p,finalResult); hearingFinal.result(finalResult,emitted); if(hearingAudioEnded)hearingFinal.endSpeech(); if(hearingFinal.completesStop(hearingStopping))completeStoppedRecognition(request); }
        // Segment results count as final, but the phrase ends only if something was emitted.
        @Override public void onSegmentResults(Bundle p){ if(hearing!=request||!valid(request))return; boolean emitted=results(request,p,true); if(emitted)hearingFinal.endSpeech(); hearingFinal.result(true,emitted); if(hearingFinal.completesStop(hearingStopping))completeStoppedRecognition(request); }
        @Override public void onEndOfSegmentedSession(){ finishRecognition(request,null); }
        @Override public void onEvent(int event,Bundle params){}
        });
        Intent intent=recognitionIntent(body,Build.VERSION.SDK_INT);
        // hearingStarted is set before startListening so a stop uses stopListening rather than
        // cancelling. A 120 s deadline applies unless manualHold or continuous is set.
        hearingStarted=true;if(!body.optBoolean("manualHold",false)&&!hearingContinuous)recognitionDeadline(request,120_000);
        recognizer.startListening(intent);
      }catch(RuntimeException e){ finishRecognition(request,"audio-capture"); }
    });
  }
  /**
   * Partial results are also requested for continuous sessions below API 33, where no segmented
   * session is requested. maxAlternatives is clamped to 1..10, so 0 becomes 1 and 25 becomes 10.
   */
  private static Intent recognitionIntent(JSONObject body,int sdkInt){
    boolean continuous=body.optBoolean("continuous",false);
    Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE,language(body))
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,
            body.optBoolean("interimResults",false)||(continuous&&sdkInt<Build.VERSION_CODES.TIRAMISU))
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,Math.max(1,Math.min(10,body.optInt("maxAlternatives",1))))
        .putExtra(RecognizerIntent.EXTRA_MASK_OFFENSIVE_WORDS,false)
        .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,body.optBoolean("preferOffline",false))
        .putExtra("android.speech.extra.DICTATION_MODE",continuous);
    if(continuous){
      intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS,
          CONTINUOUS_MINIMUM_LENGTH_MS);
      if(sdkInt>=Build.VERSION_CODES.TIRAMISU){
        intent.putExtra(RecognizerIntent.EXTRA_SEGMENTED_SESSION,
            RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS);
      }
    }
    return intent;
  }
  /**
   * Runs once per session because of hearingAudioEnded, and sends speechend before audioend.
   */
  private void endRecognitionAudio(Request r){ if(r==null||hearing!=r||!valid(r)||hearingAudioEnded)return; hearingAudioEnded=true; if(hearingSpeechStarted){hearingSpeechStarted=false;emit(r,"recognition.speechend",json());} if(hearingAudioStarted){hearingAudioStarted=false;emit(r,"recognition.audioend",json());} }
  /**
   * The first transcript is stable text plus the first unstable entry, which is read only for
   * non-final results. Example: ["hello"] with unstable [" wor"] gives transcript "hello wor",
   * stableText "hello", unstableText " wor". An empty first transcript sends nothing and returns
   * false. Missing or negative confidence becomes 0.
   */
  private boolean results(Request r, Bundle p, boolean framedAsFinal) { if(hearing!=r||!valid(r))return false; ArrayList<String> all=p==null?null:p.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION); if(all==null||all.isEmpty())return false; float[] c=p.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES); ArrayList<String> unstable=framedAsFinal?null:p.getStringArrayList(EXTRA_UNSTABLE_TEXT); JSONArray arr=new JSONArray(); String stable=all.get(0)==null?"":all.get(0); String volatileText=unstable==null||unstable.isEmpty()||unstable.get(0)==null?"":unstable.get(0); for(int i=0;i<all.size();i++){ String text=all.get(i)==null?"":all.get(i); if(i==0&&unstable!=null&&!unstable.isEmpty()&&unstable.get(0)!=null)text+=unstable.get(0); if(i==0&&text.isEmpty()) return false; float confidence=c!=null&&i<c.length&&c[i]>=0?c[i]:0f; arr.put(json("transcript",text,"confidence",confidence)); } emit(r,"recognition.result",json("results",arr,"isFinal",framedAsFinal,"stableText",stable,"unstableText",volatileText)); return true; }
  /**
   * Codes not listed map to service-error.
   */
  private static String recognitionError(int code){ switch(code){ case SpeechRecognizer.ERROR_NO_MATCH: return "no-match"; case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech"; case SpeechRecognizer.ERROR_AUDIO: return "audio-capture"; case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network"; case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed"; case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-not-supported"; case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy"; default: return "service-error"; } }
  private void completeStoppedRecognition(Request r){
    // Finishing is posted rather than done inline, and the condition is checked again when the
    // post runs. A result arriving in between can therefore keep the session open.
    if(hearing==r&&valid(r)&&hearingFinal.completesStop(hearingStopping)) main.post(()->{
      if(hearing==r&&valid(r)&&hearingFinal.completesStop(hearingStopping))finishRecognition(r,null);
    });
  }
  /**
   * Ignored unless r is current. State is cleared and the recognizer released. An unverified
   * release with no other error becomes microphone-release-unverified. The end event says whether
   * a recognizer was destroyed or never acquired.
   */
  private void finishRecognition(Request r,String errorReason){ if(hearing!=r)return; endRecognitionAudio(r); hearing=null; hearingStarted=false; cancelReleaseWait(r); hearingContinuous=false; hearingStopping=false; hearingFinal.invalidate(); boolean ownedNativeResource=recognitionOwner!=null&&recognitionOwner.operation==r.operation&&recognizer!=null; boolean released=releaseRecognition(r); if(!released&&errorReason==null)errorReason="microphone-release-unverified"; if(errorReason!=null)error(r,"recognition.error",errorReason); emit(r,"recognition.end",json("microphoneReleased",released,"releaseEvidence",released?(ownedNativeResource?"speech-recognizer-destroy-returned":"not-acquired"):"unverified")); r.operation.finish(); }
  private boolean releaseRecognition(Request owner){
    NativeMicrophoneOwnership.Token token=recognitionOwner;
    // If this request holds no token, it counts as released only if no native reservation remains.
    if(token==null||token.operation!=owner.operation)return !microphones.nativeReserved();
    microphones.cancel(token);
    boolean released=destroyRecognizer();
    // The token is kept when destroy could not be verified, so close can try again.
    if(released)recognitionOwner=null;
    microphones.finish(token,released);
    host.microphoneChanged();
    return released;
  }
  private boolean destroyRecognizer(){
    // Destroying always clears the pending deadline, whether or not a recognizer exists.
    if(recognitionTimeout!=null)main.removeCallbacks(recognitionTimeout);
    recognitionTimeout=null;
    if(recognizer==null)return true;
    boolean released=NativeMicrophoneOwnership.destroyRecognizer(recognizer::cancel,recognizer::destroy);
    // The recognizer is kept if release was not verified, so close can destroy it later.
    if(released)recognizer=null;
    return released;
  }
  private void recognitionDeadline(Request owner,long delayMs){
    if(hearing!=owner||!valid(owner))return;
    // Only one deadline exists at a time; a stop's 15 s deadline replaces the initial 120 s one.
    if(recognitionTimeout!=null)main.removeCallbacks(recognitionTimeout);
    recognitionTimeout=()->finishRecognition(owner,"service-timeout");
    main.postDelayed(recognitionTimeout,delayMs);
  }
  /**
   * Flags are reset even when nothing is active. For an active request, aborted and a cancelled
   * end are sent as terminal events so they reach a suspended page.
   */
  private void cancelRecognition(boolean notify) { Request r=hearing; endRecognitionAudio(r); hearing=null; hearingStarted=false; hearingContinuous=false; hearingStopping=false; hearingFinal.invalidate(); if(r!=null){cancelReleaseWait(r); boolean ownedNativeResource=recognitionOwner!=null&&recognitionOwner.operation==r.operation&&recognizer!=null; boolean released=releaseRecognition(r); if(notify){emit(r,"recognition.error",json("error","aborted","message","aborted"),true); emit(r,"recognition.end",json("cancelled",true,"microphoneReleased",released,"releaseEvidence",released?(ownedNativeResource?"speech-recognizer-destroy-returned":"not-acquired"):"unverified"),true);} r.operation.finish();}}
  private void speak(Request request, JSONObject body) {
    // Speech is refused while a recognizer token is held without an active, non-stopping
    // recognition, i.e. while release is pending. Text must fit the engine limit. An explicit
    // voice must exist and be installed. Rate must be 0.1..10, pitch above 0 up to 2, volume 0..1.
    // While recognition holds the microphone, speech starts at once; otherwise it waits for native
    // release.
    if(recognitionOwner!=null&&(hearing==null||hearingStopping)){error(request,"speech.error","microphone-release-pending");return;} cancelSpeech(true); if(!ttsReady||tts==null){error(request,"speech.error",ttsFinished?"synthesis-unavailable":"synthesis-not-ready");return;} String text=body.optString("text",""); if(text.isBlank()||text.length()>TextToSpeech.getMaxSpeechInputLength()){error(request,"speech.error","text-invalid-or-too-long");return;} String voiceId=body.optString("voiceId",""); if(voiceId.isEmpty()){if(tts.setLanguage(Locale.forLanguageTag(language(body)))<TextToSpeech.LANG_AVAILABLE){error(request,"speech.error","language-unavailable");return;}} else { Voice selected=null; Set<Voice> all=tts.getVoices(); if(all!=null)for(Voice v:all)if(voiceId.equals(v.getName()))selected=v; if(selected==null||selected.getFeatures()!=null&&selected.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)||tts.setVoice(selected)!=TextToSpeech.SUCCESS){error(request,"speech.error","voice-unavailable");return;} } float rate=(float)body.optDouble("rate",1),pitch=(float)body.optDouble("pitch",1),volume=(float)body.optDouble("volume",1); if(!Float.isFinite(rate)||!Float.isFinite(pitch)||rate<.1f||rate>10||pitch<=0||pitch>2||!Float.isFinite(volume)||volume<0||volume>1||tts.setSpeechRate(rate)!=TextToSpeech.SUCCESS||tts.setPitch(pitch)!=TextToSpeech.SUCCESS){error(request,"speech.error","invalid-speech-parameters");return;} speaking=request; Runnable start=()->beginSpeech(request,text,rate,volume); if(microphones.nativeKind()==NativeMicrophoneOwnership.Kind.RECOGNITION)start.run(); else afterNativeRelease(request,start,reason->{if(speaking==request){error(request,"speech.error",reason);cancelSpeech(false);}});
  }
  private void beginSpeech(Request request,String text,float rate,float volume){
    if(speaking!=request||!valid(request))return; String id=utteranceId=UUID.randomUUID().toString();
    synthesisTimeout=()->{if(speaking==request&&id.equals(utteranceId)){error(request,"speech.error","synthesis-timeout");cancelSpeech(false);}};
    // The timeout is 500 ms per character divided by rate, plus 30 s, clamped to 30 s..600 s.
    // Example: 100 chars at rate 1 gives 80 s, at rate 2 gives 55 s; 2000 chars at rate 0.5 is
    // capped at 600 s.
    main.postDelayed(synthesisTimeout,Math.min(600_000L,Math.max(30_000L,(long)(text.length()*500/rate)+30_000L)));
    Bundle params=new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,volume);
    // A rejected speak call takes the same path as an engine error.
    if(tts.speak(text,TextToSpeech.QUEUE_FLUSH,params,id)!=TextToSpeech.SUCCESS) speechEvent(id,"speech.error","synthesis-failed");
  }
  /**
   * speech.start leaves the utterance running; any other event ends it, clears the timeout and
   * finishes the operation.
   */
  private void speechEvent(String id,String type,String error){ main.post(()->{ if(speaking==null||!id.equals(utteranceId))return; Request r=speaking; if(error==null)emit(r,type,json()); else error(r,type,error); if(!"speech.start".equals(type)){ if(synthesisTimeout!=null)main.removeCallbacks(synthesisTimeout); synthesisTimeout=null; r.operation.finish(); speaking=null; utteranceId=null; } }); }
  /**
   * A blank or missing lang falls back to the device's default locale.
   */
  private static String language(JSONObject body){ String value=body.optString("lang","").trim(); return value.isEmpty()?Locale.getDefault().toLanguageTag():value; }
  /**
   * State is cleared before tts.stop, so callbacks from the stopped utterance find no matching
   * utteranceId and are dropped.
   */
  private void cancelSpeech(boolean notify) { if(synthesisTimeout!=null)main.removeCallbacks(synthesisTimeout); synthesisTimeout=null; Request r=speaking; speaking=null; utteranceId=null; if(r!=null){cancelReleaseWait(r);if(notify)emit(r,"speech.end",json("cancelled",true),true);r.operation.finish();} if(tts!=null) try{tts.stop();}catch(RuntimeException ignored){} }
  void suspend(boolean keepRecognitionPermission) { suspend(keepRecognitionPermission,false); }
  /**
   * Ambient capture survives only if preservePendingPermission allows it. The pending
   * recognition's release wait is kept only when its permission is kept. Recognition is cancelled
   * unless permission is kept and listening has not started. Speech is always cancelled.
   */
  void suspend(boolean keepRecognitionPermission,boolean ownerDocumentDestroyed){ if(!NativeMicrophoneOwnership.preservePendingPermission(keepRecognitionPermission,ambientEpoch>0))stopAmbientInternal("paused");microphones.invalidateWeb(ownerDocumentDestroyed);for(Request pending:new ArrayList<>(releaseWaits.keySet()))if(pending!=hearing||!keepRecognitionPermission)cancelReleaseWait(pending);if(!keepRecognitionPermission||hearingStarted)cancelRecognition(true);cancelSpeech(true); }
  void invalidate() { invalidate(false); }
  /**
   * Tears everything down and forgets discovery requests, so a late TTS init cannot answer a
   * previous page.
   */
  void invalidate(boolean ownerDocumentDestroyed) { if(ambient!=null)ambient.operation.finish(); stopAmbientInternal("navigation"); microphones.invalidateWeb(ownerDocumentDestroyed); for(Request pending:new ArrayList<>(releaseWaits.keySet()))cancelReleaseWait(pending); cancelRecognition(true); cancelSpeech(true); discovery=null; voiceDiscovery=null; }
  /**
   * A recognizer kept after an unverified release is destroyed again here before TTS is shut down.
   */
  void close(){ invalidate(); closed=true; ambientDriver.close(); if(recognitionOwner!=null&&recognizer!=null){boolean released=destroyRecognizer();microphones.finish(recognitionOwner,released);if(released)recognitionOwner=null;} main.removeCallbacks(initializationTimeout); if(tts!=null){tts.shutdown();tts=null;} }
}
