/*
 * Connects a page in a WebView to an in-app package update flow. Page messages are parsed and
 * passed to NativeUpdateController, and its results return to the page as 'crowbot:native-update'
 * window events. The controller works through a Host that runs network and file tasks on one
 * daemon thread and UI steps on the main looper. Fetches reach only the release manifest and
 * versioned APK paths under an https origin, and they carry the WebView's user agent and cookies,
 * read on the main thread. A networkEpoch counter, bumped by cancelConnection, lets queued or
 * running fetches see that they were cancelled.
 */
package games.crowbot.client;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.json.JSONObject;

/**
 * Owns a single-thread executor and two activity result launchers, so close must be called to
 * unregister them and shut the executor down.
 */
final class AndroidAppUpdates implements AutoCloseable {
/**
 * connection and networkEpoch are volatile because both the main thread and the update thread
 * write them. transportGeneration and transportEpoch are set only on the update thread at the
 * start of each task and read by connect. permissionResult and installerResult hold an activity
 * result until resume hands it to the stored reply.
 */
private final ComponentActivity activity; private final WebView webView; private final String origin; private final BooleanSupplier active; private final LongSupplier generation; private final String startupSessionId; private final NativeUpdateController controller; private final CookieManager cookieManager; private final Handler handler = new Handler(Looper.getMainLooper()); private final ExecutorService io = Executors.newSingleThreadExecutor(task -> { Thread thread = new Thread(task,"CrowBot-update"); thread.setDaemon(true); return thread; }); private volatile HttpURLConnection connection; private volatile long networkEpoch; private long transportGeneration; private long transportEpoch; private boolean closed; private Consumer<Boolean> permissionReply; private Boolean permissionResult; private Consumer<NativeUpdateController.InstallOutcome> installerReply; private NativeUpdateController.InstallOutcome installerResult; private File installerFile; private boolean installerInFlight; private final ActivityResultLauncher<Intent> permissionLauncher; private final ActivityResultLauncher<Intent> installerLauncher;
/**
 * Uses the WebView profile's cookie store when multi-profile is supported, and falls back to the
 * global one if the profile is unavailable. The installer result maps RESULT_OK to ACCEPTED,
 * RESULT_CANCELED to CANCELLED and any other code to FAILED. Host.io snapshots the generation and
 * epoch when a task is queued, not when it runs, so a cancel in between makes that task's fetch
 * fail. Stale cached packages are swept as the first queued task.
 */
AndroidAppUpdates(ComponentActivity activity,WebView webView,String origin,String startupSessionId,BooleanSupplier active,LongSupplier generation){this.activity=activity;this.webView=webView;this.origin=origin;this.active=active;this.generation=generation;this.startupSessionId=startupSessionId;CookieManager cookies=CookieManager.getInstance();if(WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE))try{cookies=WebViewCompat.getProfile(webView).getCookieManager();}catch(IllegalStateException|UnsupportedOperationException disposed){}cookieManager=cookies;permissionLauncher=activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{permissionResult=activity.getPackageManager().canRequestPackageInstalls();resume();});installerLauncher=activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{installerInFlight=false;installerResult=result.getResultCode()==Activity.RESULT_OK?NativeUpdateController.InstallOutcome.ACCEPTED:result.getResultCode()==Activity.RESULT_CANCELED?NativeUpdateController.InstallOutcome.CANCELLED:NativeUpdateController.InstallOutcome.FAILED;resume();});controller=new NativeUpdateController(origin,new NativeUpdateController.Host(){public boolean active(){return !closed&&active.getAsBoolean();}public long generation(){return generation.getAsLong();}public void io(Runnable task){long taskGeneration=generation.getAsLong();long taskEpoch=networkEpoch;AndroidAppUpdates.this.io.execute(()->{transportGeneration=taskGeneration;transportEpoch=taskEpoch;task.run();});}public void post(Runnable task){handler.post(task);}public NativeUpdatePolicy.Installed installed()throws Exception{return installedPackage();}public NativeUpdatePolicy.Release published()throws Exception{return readRelease();}public Object download(NativeUpdatePolicy.Release release,BooleanSupplier current)throws Exception{return downloadRelease(release,current);}public void verify(Object file,NativeUpdatePolicy.Installed installed,NativeUpdatePolicy.Release release,boolean reinstall)throws Exception{NativeUpdatePolicy.verifyPackage(installed,archivePackage((File)file),release,reinstall);}public boolean permissionGranted(){return activity.getPackageManager().canRequestPackageInstalls();}public void requestPermission(Consumer<Boolean> reply){permissionReply=reply;permissionResult=null;permissionLauncher.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:"+activity.getPackageName())));}public void install(Object file,Consumer<NativeUpdateController.InstallOutcome> reply){openInstaller((File)file,reply);}public void cleanup(Object file){cleanupFile((File)file);}public void cancelNetwork(){cancelConnection();}});io.execute(this::cleanupExpiredFiles);}
/**
 * Drops the message when closed or inactive, or when the JSON is null or longer than 512
 * characters. Wrongly typed fields become -1 or null rather than failing, and the key count is
 * passed so the controller can reject extra keys. The generation is captured now so that dispatch
 * can drop replies that arrive after the page changed. Parse errors are swallowed.
 */
void receive(String sourceOrigin,boolean topFrame,String json){if(!closed&&active.getAsBoolean()&&json!=null&&json.length()<=512)try{JSONObject object=new JSONObject(json);int version=object.opt("v")instanceof Integer?object.getInt("v"):-1;String action=object.opt("action")instanceof String?object.getString("action"):null;String requestId=object.opt("requestId")instanceof String?object.getString("requestId"):null;long versionCode=wholeNumber(object.opt("versionCode"));long bridgeGeneration=generation.getAsLong();controller.receive(sourceOrigin,topFrame,version,action,requestId,versionCode,object.length(),result->dispatch(result,bridgeGeneration));}catch(Exception ignored){}}
/**
 * Each stored result is cleared before its reply runs, so a reply that starts a new request is not
 * overwritten. installerInFlight is already false here, so cleanupFile really deletes the
 * handed-over package after the reply.
 */
void resume(){if(closed||!active.getAsBoolean())return;if(permissionResult!=null){Consumer<Boolean> reply=permissionReply;boolean value=permissionResult;permissionReply=null;permissionResult=null;if(reply!=null)reply.accept(value);}if(installerResult!=null){Consumer<NativeUpdateController.InstallOutcome> reply=installerReply;NativeUpdateController.InstallOutcome value=installerResult;installerReply=null;installerResult=null;if(reply!=null)reply.accept(value);File file=installerFile;installerFile=null;cleanupFile(file);}}
/**
 * Pending results are delivered first, so the page sees them before the ready event.
 * JSONObject.quote turns the session id into an escaped script string literal.
 */
void ready(){if(closed||!active.getAsBoolean())return;resume();webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('crowbot:native-update-ready',{detail:{sessionId:"+JSONObject.quote(startupSessionId)+",startupSession:true,reinstallSupported:true}}));",null);}
void suspend(){controller.suspend();}
/**
 * Drops only the pending permission reply. An installer launch already under way keeps its reply
 * and file.
 */
void invalidate(){controller.invalidate();permissionReply=null;permissionResult=null;}
/**
 * cancelConnection aborts the current fetch and bumps the epoch. Tasks still queued after shutdown
 * fail in readSessionOnMainThread, because closed is now true.
 */
public void close(){controller.close();closed=true;cancelConnection();permissionReply=null;installerReply=null;permissionLauncher.unregister();installerLauncher.unregister();io.shutdown();}
/**
 * Results whose bridge generation no longer matches are dropped. The detail is serialised, quoted
 * and rebuilt with JSON.parse in the page, so field values never become script code. The install
 * permission is read again for every event.
 */
private void dispatch(NativeUpdateController.Result result,long bridgeGeneration){if(closed||!active.getAsBoolean()||generation.getAsLong()!=bridgeGeneration)return;try{JSONObject detail=new JSONObject().put("v",1).put("requestId",result.requestId).put("action",result.action).put("phase",result.phase).put("reinstallSupported",true);if(result.installed!=null)detail.put("installedVersionName",result.installed.versionName).put("installedVersionCode",result.installed.versionCode).put("installedLastUpdateTimeMs",result.installed.lastUpdateTimeMs);if(result.release!=null)detail.put("availableVersionName",result.release.versionName).put("availableVersionCode",result.release.versionCode).put("availableApk",result.release.path).put("sha256",result.release.sha256).put("bytes",result.release.bytes);detail.put("installPermissionGranted",activity.getPackageManager().canRequestPackageInstalls());if(result.error!=null)detail.put("error",new JSONObject().put("code",result.error).put("message",errorMessage(result.error)));webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('crowbot:native-update',{detail:JSON.parse("+JSONObject.quote(detail.toString())+")}));",null);}catch(Exception ignored){}}
/**
 * The five package verification codes share one message. Any other code, such as download_failed
 * or storage_unavailable, gets the generic message. dispatch calls this only with a non-null code.
 */
private static String errorMessage(String code){switch(code){case "install_permission_not_granted":return "Android did not allow CrowBot to request this update. Your installed app is unchanged.";case "update_cancelled":return "The update download was cancelled. Your existing app and local brain are kept.";case "update_not_newer":return "This package is not newer than the installed app.";case "hash_mismatch":case "package_mismatch":case "signature_mismatch":case "size_mismatch":case "version_mismatch":return "The downloaded update did not match this app's published package. It was not sent to Android for installation.";case "installation_cancelled":return "Android installation was cancelled. Your installed app is unchanged.";case "installation_unconfirmed":return "Android returned without a confirmed package replacement. Check again before retrying.";case "installation_failed":return "Android could not install this update. Your existing app and local brain are kept.";case "update_paused":return "The update stopped when CrowBot left the foreground. Check again when you are ready.";case "update_busy":return "An update operation is already in progress.";case "check_required":return "Check for updates again before installing this release.";case "release_unavailable":return "The published update could not be checked. Try Check again.";default:return "The update could not finish. Your existing app and local brain are kept. Try Check again.";}}
/**
 * Only two path shapes pass: the manifest path, or something like
 * "/downloads/CrowBot-Android-1.2.3.apk"; "/downloads/CrowBot-Android-1.2.apk" is rejected. The
 * epoch is checked after the session capture and again before the request, since cancelConnection
 * can run at any time. The connection is published first so cancelConnection can disconnect it.
 * Redirects are off, so a 3xx fails as download_failed, like any other non-200 status. Identity
 * encoding keeps the content length equal to the raw body size.
 */
private HttpURLConnection connect(String path)throws IOException{if(!origin.startsWith("https://")||!("/crowbot-android-release.json".equals(path)||path.matches("/downloads/CrowBot-Android-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk")))throw new IOException("invalid_release");final String target=origin+path;SessionHeaders session=captureSession(target,transportGeneration,transportEpoch);if(transportEpoch!=networkEpoch)throw new IOException("cancelled");HttpURLConnection next=(HttpURLConnection)new URL(target).openConnection();connection=next;try{next.setInstanceFollowRedirects(false);next.setConnectTimeout(15000);next.setReadTimeout(30000);next.setUseCaches(false);next.setRequestProperty("Accept-Encoding","identity");session.apply(next);if(transportEpoch!=networkEpoch)throw new IOException("cancelled");int status=next.getResponseCode();if(status!=200)throw new IOException("download_failed");return next;}catch(IOException|RuntimeException error){next.disconnect();if(connection==next)connection=null;throw error;}}
/**
 * The update thread waits up to 15 seconds for the main thread. The finally block cancels and
 * unposts the task so a timed-out capture never runs later. An interrupt restores the flag and
 * reports "cancelled"; other failures, including a timeout, report "session_unavailable".
 */
private SessionHeaders captureSession(final String target,final long taskGeneration,final long taskEpoch)throws IOException{FutureTask<SessionHeaders> task=new FutureTask<>(()->readSessionOnMainThread(target,taskGeneration,taskEpoch));handler.post(task);try{return task.get(15,TimeUnit.SECONDS);}catch(InterruptedException error){Thread.currentThread().interrupt();throw new IOException("cancelled",error);}catch(Exception error){throw new IOException("session_unavailable",error);}finally{task.cancel(false);handler.removeCallbacks(task);}}
/**
 * Re-checks the task's generation and epoch snapshot on the main thread, where close and
 * invalidate run. This way no cookie is read for a task that was already superseded.
 */
private SessionHeaders readSessionOnMainThread(String target,long taskGeneration,long taskEpoch)throws IOException{if(Looper.myLooper()!=Looper.getMainLooper())throw new IOException("session_wrong_thread");if(closed||!active.getAsBoolean()||generation.getAsLong()!=taskGeneration||networkEpoch!=taskEpoch)throw new IOException("cancelled");return new SessionHeaders(target,webView.getSettings().getUserAgentString(),cookieManager.getCookie(target));}
/**
 * apply refuses unless the connection URL equals the captured target and redirects are off, so
 * cookies go only to the URL they were read for. safeHeader drops null, blank or CR/LF-containing
 * values and trims the rest.
 */
static final class SessionHeaders{private final String target;private final String userAgent;private final String cookie;SessionHeaders(String target,String userAgent,String cookie){this.target=target;this.userAgent=safeHeader(userAgent);this.cookie=safeHeader(cookie);}void apply(HttpURLConnection connection)throws IOException{if(!target.equals(connection.getURL().toExternalForm())||connection.getInstanceFollowRedirects())throw new IOException("invalid_release");if(userAgent!=null)connection.setRequestProperty("User-Agent",userAgent);if(cookie!=null)connection.setRequestProperty("Cookie",cookie);}private static String safeHeader(String value){return value==null||value.trim().isEmpty()||value.indexOf('\r')>=0||value.indexOf('\n')>=0?null:value.trim();}}
/**
 * The manifest body is capped at 65536 bytes. For example, with 65,000 bytes buffered, a further
 * 4,096-byte read gives 69,096 and fails. The schema must match exactly. Missing fields become
 * null or -1 and are left for the policy to reject. The finally block clears the shared connection
 * only if it still points to this request.
 */
private NativeUpdatePolicy.Release readRelease()throws Exception{HttpURLConnection next=connect("/crowbot-android-release.json");try(InputStream input=new BufferedInputStream(next.getInputStream());ByteArrayOutputStream bytes=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int count;while((count=input.read(buffer))!=-1){if(bytes.size()+count>65536)throw new IOException("invalid_release");bytes.write(buffer,0,count);}JSONObject release=new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));if(!"crowbot-android-release/v1".equals(release.optString("schema")))throw new IOException("invalid_release");return new NativeUpdatePolicy.Release(release.optString("version",null),wholeNumber(release.opt("versionCode")),release.optString("apk",null),wholeNumber(release.opt("bytes")),release.optString("sha256",null));}finally{next.disconnect();if(connection==next)connection=null;}}
/**
 * Temporary files are named update-*.apk in the cache subdirectory, which matches the cleanup
 * filters. The copy continues only while current holds and the 600000 ms (ten minute) deadline has
 * not passed. An unknown length (-1) is accepted, but any other advertised length must equal
 * release.bytes. On failure the partial file is deleted. On success the caller owns the returned
 * file.
 */
private File downloadRelease(NativeUpdatePolicy.Release release,BooleanSupplier current)throws Exception{File directory=updateDirectory();if(directory.getUsableSpace()<release.bytes)throw new IOException("storage_unavailable");File temp=File.createTempFile("update-",".apk",directory);long deadline=SystemClock.elapsedRealtime()+600000L;HttpURLConnection next=null;try{if(!current.getAsBoolean())throw new IOException("cancelled");next=connect(release.path);long advertised=next.getContentLengthLong();if(advertised>=0&&advertised!=release.bytes)throw new IOException("size_mismatch");try(InputStream input=new BufferedInputStream(next.getInputStream());BufferedOutputStream output=new BufferedOutputStream(new FileOutputStream(temp))){NativeUpdatePolicy.copyVerified(input,output,release,()->current.getAsBoolean()&&SystemClock.elapsedRealtime()<=deadline);}return temp;}catch(Throwable error){if(next!=null)next.disconnect();if(connection==next)connection=null;temp.delete();throw error;}finally{if(next!=null)next.disconnect();if(connection==next)connection=null;}}
/**
 * The epoch is incremented before disconnecting, so any task that snapshotted the old value fails
 * its next epoch check. The field is swapped to null first so only one caller disconnects.
 */
private void cancelConnection(){networkEpoch++;HttpURLConnection value=connection;connection=null;if(value!=null)value.disconnect();}
private NativeUpdatePolicy.Installed installedPackage()throws Exception{return describe(activity.getPackageManager().getPackageInfo(activity.getPackageName(),signingFlags()));}
private NativeUpdatePolicy.Installed archivePackage(File file)throws Exception{return describe(activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),signingFlags()));}
private static int signingFlags(){return signingFlags(Build.VERSION.SDK_INT);}
/**
 * GET_SIGNATURES is always set, and GET_SIGNING_CERTIFICATES is added from API 28 (P). For
 * example, sdkInt 27 yields GET_SIGNATURES alone.
 */
static int signingFlags(int sdkInt){int flags=PackageManager.GET_SIGNATURES;if(sdkInt>=Build.VERSION_CODES.P)flags|=PackageManager.GET_SIGNING_CERTIFICATES;return flags;}
/**
 * A null PackageInfo, as for an unreadable archive, is reported as package_mismatch. Each signer
 * becomes the SHA-256 hex of its certificate bytes, from the APK content signers on P and later
 * and from legacy signatures before that. Duplicates collapse in the set, and no signatures give
 * an empty set.
 */
private static NativeUpdatePolicy.Installed describe(PackageInfo info)throws Exception{if(info==null)throw new IOException("package_mismatch");Signature[] signatures=Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?(info.signingInfo==null?null:info.signingInfo.getApkContentsSigners()):info.signatures;Set<String> signers=new HashSet<>();if(signatures!=null)for(Signature signature:signatures)signers.add(NativeUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));return new NativeUpdatePolicy.Installed(info.packageName,info.versionName,Build.VERSION.SDK_INT>=Build.VERSION_CODES.P?info.getLongVersionCode():info.versionCode,signers,info.lastUpdateTime);}
/**
 * Only Integer or Long values count. 3.0, "3" or a missing value all give -1.
 */
private static long wholeNumber(Object value){return value instanceof Integer||value instanceof Long?((Number)value).longValue():-1;}
/**
 * The FileProvider authority is the package name plus ".updates", and the installer gets read
 * access to the URI. Reply, file and in-flight state are set before launching. If launch throws
 * they are reset, so resume delivers nothing and the file can be cleaned up.
 */
private void openInstaller(File file,Consumer<NativeUpdateController.InstallOutcome> reply){Uri uri=FileProvider.getUriForFile(activity,activity.getPackageName()+".updates",file);Intent install=new Intent(Intent.ACTION_INSTALL_PACKAGE).setDataAndType(uri,"application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);installerReply=reply;installerResult=null;installerFile=file;installerInFlight=true;try{installerLauncher.launch(install);}catch(RuntimeException error){installerInFlight=false;installerReply=null;installerFile=null;throw error;}}
/**
 * Creates the "native-updates" cache subdirectory on demand. The same directory holds downloads
 * and is the only place cleanupFile deletes from.
 */
private File updateDirectory()throws IOException{File directory=new File(activity.getCacheDir(),"native-updates");if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("storage_unavailable");return directory;}
/**
 * Leaves alone the file the installer is currently reading. Otherwise it deletes only files whose
 * canonical parent is the update directory and whose name starts with "update-", so a path
 * elsewhere is never removed. Failures are ignored.
 */
private void cleanupFile(File file){if(file==null||installerInFlight&&file.equals(installerFile))return;try{File canonical=file.getCanonicalFile();if(canonical.getParentFile().equals(updateDirectory().getCanonicalFile())&&file.getName().startsWith("update-"))file.delete();}catch(IOException ignored){}}
// Removes cached packages older than a day or no newer than the installed app with the same package and signers.
private void cleanupExpiredFiles(){try{File[] files=updateDirectory().listFiles();if(files==null)return;long cutoff=System.currentTimeMillis()-86400000L;NativeUpdatePolicy.Installed installed=installedPackage();for(File file:files){if(!file.isFile()||!file.getName().startsWith("update-")||!file.getName().endsWith(".apk"))continue;boolean expired=file.lastModified()<cutoff;try{NativeUpdatePolicy.Installed candidate=archivePackage(file);expired|=installed.packageName.equals(candidate.packageName)&&installed.signers.equals(candidate.signers)&&candidate.versionCode<=installed.versionCode;}catch(Exception ignored){}if(expired)cleanupFile(file);}}catch(Exception ignored){}}
}
