/*
 * Serves a JSON diagnostics snapshot through a read-only content provider to callers that pass the
 * uid check and hold DUMP. openFile checks caller, mode and exact URI, then parses the optional
 * afterEventId and afterEpoch arguments. Bad arguments do not fail the open: the flag is carried
 * into the pipe writer, which emits an invalid_request body instead of capturing. encode wraps
 * each outcome in the v1 schema. Every other provider operation throws.
 */
package games.crowbot.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Read-only USB diagnostics snapshot endpoint.  Only the system or adb shell
 * holding DUMP may read it; the JSON snapshot is written through a pipe off
 * the main thread.
 */
public final class UsbDiagnosticsProvider extends ContentProvider {
    private static final String MIME = "application/json";
    /**
     * The uid check runs before DUMP, and a null context throws before getContext() is used again.
     */
    private void authorize() { if (getContext() == null || !UsbDiagnosticsSnapshot.allowedCaller(Binder.getCallingUid())) throw new SecurityException("USB diagnostics requires the system or adb shell"); getContext().enforceCallingOrSelfPermission("android.permission.DUMP", "USB diagnostics requires DUMP"); }
    private boolean snapshotUri(Uri uri) { return uri != null && "content".equals(uri.getScheme()) && getContext()!=null && (getContext().getPackageName()+".diagnostics").equals(uri.getAuthority()) && "/snapshot".equals(uri.getPath()) && uri.getFragment()==null; }
    @Override public String getType(Uri uri) { authorize(); if (!snapshotUri(uri)) throw new IllegalArgumentException("Unknown diagnostics endpoint"); return MIME; }
    private static final Set<String> ARGUMENTS = Set.of("afterEventId", "afterEpoch");
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { authorize(); if (!"r".equals(mode)) throw new FileNotFoundException("USB diagnostics is read-only"); if (!snapshotUri(uri)) throw new FileNotFoundException("Unknown diagnostics endpoint");
        long afterEvent=0; String afterEpoch="";
        // An unknown parameter name, or one given twice such as afterEventId=1&afterEventId=2,
        // marks the request invalid.
        boolean valid=true; try { if(!ARGUMENTS.containsAll(uri.getQueryParameterNames())) throw new IllegalArgumentException(); for(String name:uri.getQueryParameterNames()) if(uri.getQueryParameters(name).size()!=1) throw new IllegalArgumentException();
          // The pattern allows 0 or at most 16 digits with no leading zero, so parseLong cannot
          // overflow: 9999999999999999 is far below Long.MAX_VALUE. A RuntimeException from script
          // also marks the request invalid.
          String e=uri.getQueryParameter("afterEventId"); if(e!=null){ if(!e.matches("0|[1-9][0-9]{0,15}")) throw new IllegalArgumentException(); afterEvent=Long.parseLong(e); } String c=uri.getQueryParameter("afterEpoch"); if(c!=null) afterEpoch=c; UsbDiagnosticsSnapshot.script(afterEvent, afterEpoch);
        } catch(RuntimeException ignored) { valid=false; }
        boolean finalValid=valid; long finalAfterEvent=afterEvent; String finalAfterEpoch=afterEpoch;
        // The writer runs on a background thread; on the main looper it reports ui_thread rather
        // than capturing. Write errors are swallowed, so the reader sees a short or empty stream.
        return openPipeHelper(uri,MIME,null,Boolean.TRUE,(out,u,m,o,a)->{byte[] b=encode(!finalValid?UsbDiagnosticsSnapshot.Result.failure("invalid_request","invalid_cursor"):
                Looper.myLooper()==Looper.getMainLooper()?UsbDiagnosticsSnapshot.Result.failure("unavailable","ui_thread"):
                CrowBotActivity.captureUsbDiagnostics(finalAfterEvent, finalAfterEpoch)); try(OutputStream s=new ParcelFileDescriptor.AutoCloseOutputStream(out)){s.write(b);s.write('\n');s.flush();}catch(IOException ignored){}});
    }
    /**
     * A Result with a code becomes a failure object; otherwise value must tokenize to a string,
     * which is then parsed as the JSON object itself.
     */
    private static byte[] encode(UsbDiagnosticsSnapshot.Result r){try{JSONObject j=r.code!=null?failure(r.code,r.reason):new JSONTokener(r.value).nextValue() instanceof String s?new JSONObject(s):failure("unavailable","invalid_result");
        // Only an ok:true object with the v1 schema gets the native section, built from
        // nativeState.
        if(!"crowbot.usb-diagnostics/v1".equals(j.optString("schema"))) j=failure("unavailable","invalid_result"); else if(j.optBoolean("ok", false)) j.put("native", new JSONObject(r.nativeState));
        // The size cap applies to the final UTF-8 bytes; any exception, such as malformed
        // nativeState, yields a fixed literal that needs no JSONObject.
        var b=j.toString().getBytes(StandardCharsets.UTF_8); return b.length>UsbDiagnosticsSnapshot.MAX_RESPONSE_BYTES?failure("unavailable","response_limit").toString().getBytes(StandardCharsets.UTF_8):b;}catch(Exception e){return "{\"schema\":\"crowbot.usb-diagnostics/v1\",\"ok\":false,\"fresh\":false,\"error\":{\"code\":\"unavailable\",\"reason\":\"invalid_result\"}}".getBytes(StandardCharsets.UTF_8);}}
    private static JSONObject failure(String c,String r) throws Exception{return new JSONObject().put("schema","crowbot.usb-diagnostics/v1").put("ok",false).put("fresh",false).put("error",new JSONObject().put("code",c).put("reason",r));}
    @Override public boolean onCreate(){return true;}
    @Override public Cursor query(Uri u,String[]p,String s,String[]a,String o){throw new UnsupportedOperationException("Use content read /snapshot");}
    @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException("Read-only diagnostics");}
    @Override public int update(Uri u,ContentValues v,String s,String[]a){throw new UnsupportedOperationException("Read-only diagnostics");}
    @Override public int delete(Uri u,String s,String[]a){throw new UnsupportedOperationException("Read-only diagnostics");}
    @Override public int bulkInsert(Uri u,ContentValues[] v){throw new UnsupportedOperationException("Read-only diagnostics");}
    @Override public Bundle call(String m,String a,Bundle e){throw new UnsupportedOperationException("Read-only diagnostics");}
}
