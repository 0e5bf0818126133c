/*
 * Fetches a signed update feed over HTTPS, downloads the APK it names, verifies it and prepares it
 * for Android's installer. One process-wide instance reads the bundled configuration (public key,
 * channel and optional default feed), holds the current State and notifies registered listeners on
 * the main thread whenever publish replaces that state. Network and file work runs on a single
 * background thread in order: fetchRelease verifies the feed, downloadRelease writes and checks a
 * part file and renames it to the verified file, and verifyForInstallation re-checks that file
 * before install. The release field and the state are shared between UI calls and the worker, and
 * the instance lock guards the places that read and change them together.
 */
package com.ixdaza.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.ixdaza.app.UpdateManifest.Release;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class UpdateClient {
    /**
     * Immutable snapshot of progress; busy() is true for checking, downloading and verifying, and
     * those three statuses block new checks, downloads and feed changes.
     */
    public static final class State {
        public final String status, message, version;
        public final int progress;
        State(String status,String message,String version,int progress){this.status=status;this.message=message;this.version=version;this.progress=progress;}
        public boolean busy(){return status.equals("checking")||status.equals("downloading")||status.equals("verifying");}
    }

    /**
     * Created lazily under the class lock in get, so every caller shares the same worker,
     * listeners and state.
     */
    private static UpdateClient instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final File directory;
    /**
     * A single thread means fetch, download and re-verification tasks never overlap and run in the
     * order they were submitted.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listen and unlisten run from any thread while refresh iterates on the
     * main thread.
     */
    private final CopyOnWriteArrayList<Runnable> listeners=new CopyOnWriteArrayList<>();
    private String defaultFeed="";
    private String channel="stable";
    private String publicKey="";
    /**
     * Non-null when the bundled configuration could not be loaded; checkAndDownload then only
     * republishes it, and checkQuietly refuses to run.
     */
    private String configurationError;
    /**
     * Volatile because the main-thread callback in verifyForInstallation compares it without
     * holding the lock.
     */
    private volatile Release release;
    private volatile State state=new State("idle","Нажмите, чтобы проверить и скачать новую версию.","",0);

    /**
     * The stored context is the application context, so the singleton keeps no reference to an
     * activity.
     */
    public static synchronized UpdateClient get(Context applicationContext){
        if(instance==null) instance=new UpdateClient(applicationContext.getApplicationContext());
        return instance;
    }
    private UpdateClient(Context context){
        this.context=context;
        preferences=context.getSharedPreferences("updates",Context.MODE_PRIVATE);
        directory=new File(context.getCacheDir(),"updates");
        // The asset is read with a 16384-byte cap; schema must be 1, the channel must match the
        // pattern, the key must be at least 100 characters and a present feed URL must pass the
        // HTTPS check, and any exception sets configurationError.
        try(InputStream input=context.getAssets().open("update-config.json")){
            JSONObject config=new JSONObject(new String(UpdateManifest.bounded(input,16_384),StandardCharsets.UTF_8));
            if(config.getInt("schema")!=1) throw new IOException();
            publicKey=config.getString("publicKeySpkiBase64");
            channel=config.getString("channel");
            defaultFeed=config.optString("feedUrl","");
            if(!channel.matches("[a-z0-9_-]{1,32}")||publicKey.length()<100) throw new IOException();
            if(!defaultFeed.isEmpty()) UpdateManifest.https(defaultFeed);
        }catch(Exception error){
            configurationError="В приложении отсутствует корректный ключ обновлений. Установите исправленный APK вручную.";
        }
        // If configuration is valid and a feed address exists, the initial idle state is kept.
        if(configurationError!=null) state=new State("error",configurationError,"",0);
        else if(feedUrl().isEmpty()) state=new State("unconfigured","Сервер обновлений ещё не задан. Укажите HTTPS-ссылку на latest.json.","",0);
    }

    public State state(){return state;}
    public void listen(Runnable listener){listeners.add(listener);}
    public void unlisten(Runnable listener){listeners.remove(listener);}
    /**
     * A saved value wins over the bundled default, including an explicitly saved empty string,
     * which makes the feed unconfigured.
     */
    public String feedUrl(){return preferences.getString("feedUrl",defaultFeed);}
    public synchronized boolean hasRelease(){return release!=null;}
    public boolean autoEnabled(){return preferences.getBoolean("autoCheck",true);}
    public long autoCheckedAt(){return preferences.getLong("autoCheckedAt",0L);}
    public long autoFailedAt(){return preferences.getLong("autoFailedAt",0L);}

    /**
     * commit is synchronous so a failed write is reported before the job is rescheduled or
     * cancelled.
     */
    public void setAutoEnabled(boolean enabled)throws IOException{
        if(!preferences.edit().putBoolean("autoCheck",enabled).commit()) throw new UpdateManifest.Failure("Не удалось сохранить настройку обновлений.");
        UpdateCheckJob.schedule(context,enabled); refresh();
    }
    /**
     * Refused while busy so the address cannot change under a running check or download; an empty
     * string is stored rather than removed, so it overrides the default feed.
     */
    public synchronized void setFeedUrl(String url)throws IOException{
        if(state.busy()) throw new UpdateManifest.Failure("Дождитесь завершения текущего обновления.");
        String clean=url.trim();
        if(!clean.isEmpty()) UpdateManifest.https(clean);
        if(!preferences.edit().putString("feedUrl",clean).commit()) throw new UpdateManifest.Failure("Не удалось сохранить адрес сервера обновлений.");
        release=null;
        // Clearing the timestamps makes autoCheckedAt and autoFailedAt read 0 for the new address.
        preferences.edit().remove("autoCheckedAt").remove("autoFailedAt").apply();
        publish(clean.isEmpty()?"unconfigured":"idle",clean.isEmpty()?"Сервер обновлений не задан.":"Адрес сохранён. Можно проверить обновления.","",0);
    }

    /**
     * The volatile write replaces the whole state at once; listeners then read it through state()
     * on the main thread.
     */
    private void publish(String status,String message,String version,int progress){state=new State(status,message,version,progress);refresh();}
    private void refresh(){main.post(() -> { for(Runnable listener:listeners) listener.run(); });}

    /**
     * The busy check and the "checking" publish happen under the lock before the task is queued,
     * so a second call returns immediately instead of starting another fetch.
     */
    public synchronized void checkAndDownload(){
        if(state.busy()) return;
        if(configurationError!=null){publish("error",configurationError,"",0);return;}
        String feed=feedUrl();
        if(feed.isEmpty()){publish("unconfigured","Сначала укажите HTTPS-адрес сервера обновлений.","",0);return;}
        release=null;
        publish("checking","Проверяем подпись и наличие новой версии…","",0);
        worker.execute(() -> {
            try{
                Release current=fetchRelease(feed);
                // Compared with the installed version code and name; the same check runs again
                // before every download and install.
                if(!current.newerThan(BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME)){publish("current","Установлена актуальная версия HATER VPN 0.2.7.","",0);return;}
                // Set under the lock because download, setFeedUrl and verifyForInstallation read
                // and clear it while synchronized.
                synchronized(UpdateClient.this){release=current;}
                downloadRelease(current);
            }catch(Exception error){fail(error);}
        });
    }

    /**
     * A 30-second deadline covers connecting and reading; the response is capped at 262144 bytes
     * both by declared length and while reading, then verified against the key, channel, feed URI
     * and the installed signer's SHA-256 hex. Only success updates autoCheckedAt and clears
     * autoFailedAt.
     */
    private Release fetchRelease(String feed)throws Exception{
        URI feedUri=UpdateManifest.https(feed);
        long deadline=System.nanoTime()+TimeUnit.SECONDS.toNanos(30);
        byte[] signed;
        try(Response response=request(feedUri,262144L,deadline); InputStream input=response.connection.getInputStream()){signed=readFeed(input,deadline);}
        Release parsed=UpdateManifest.verify(signed,publicKey,channel,feedUri,installedSigner());
        preferences.edit().putLong("autoCheckedAt",System.currentTimeMillis()).remove("autoFailedAt").apply();
        return parsed;
    }

    /**
     * True while a quiet check is queued or running, so repeated calls do not stack them; read and
     * written only under the lock.
     */
    private boolean quiet;
    /// Best-effort automatic check: never downloads and only records failures
    /// instead of showing them.
    public synchronized boolean checkQuietly(Consumer<Release> found){
        long now=System.currentTimeMillis();
        // Returns false without queueing anything when a quiet check is pending, configuration
        // failed or the policy says no check is due for the current enable flag, feed presence,
        // status and last check time.
        if(quiet||configurationError!=null||!AutoUpdatePolicy.due(autoEnabled(),!feedUrl().isEmpty(),state.status,autoCheckedAt(),now)) return false;
        quiet=true;String feed=feedUrl();
        worker.execute(() -> {
            Release available=null;
            // A failure is stamped with the time the check started, not when it ended.
            try{available=fetchRelease(feed);}catch(Exception ignored){preferences.edit().putLong("autoFailedAt",now).apply();}
            synchronized(UpdateClient.this){
                quiet=false;
                // The result may change the visible state only if nothing was started meanwhile,
                // no available or ready release is being shown and the feed address is the one
                // that was checked; for example, changing the feed during the fetch makes this
                // false.
                boolean unchanged=!state.busy()&&!state.status.equals("available")&&!state.status.equals("ready")&&feed.equals(feedUrl());
                // A newer release is stored and announced as available without downloading; if it
                // is newer but unchanged is false, nothing is published.
                if(available!=null&&available.newerThan(BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME)){if(unchanged){release=available;publish("available","Доступна версия "+available.version+". Нажмите «Скачать и установить».",available.version,0);}}
                else if(available!=null&&unchanged){publish("current","Установлена актуальная версия HATER VPN 0.2.7.","",0);}
                else refresh();
            }
            // The callback receives the fetched release, or null on failure, on the main thread,
            // even when it was not newer or the state was left alone.
            if(found!=null){Release result=available;main.post(() -> found.accept(result));}
        });return true;
    }
    /**
     * Uses the release stored by a check, such as one a quiet check marked available; does nothing
     * while busy or when none is stored.
     */
    public synchronized void download(){
        if(state.busy()||release==null) return;
        Release current=release;publish("downloading","Скачиваем обновление…",current.version,0);
        worker.execute(() -> { try{downloadRelease(current);}catch(Exception error){fail(error);} });
    }

    /**
     * The version is checked again here, the download goes to a part file that is truncated first,
     * and the finally block removes the part file after any failure.
     */
    private void downloadRelease(Release selected)throws Exception{
        selected.requireNewer(BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME);
        if(!directory.isDirectory()&&!directory.mkdirs()) throw new UpdateManifest.Failure("Не удалось создать приватный каталог обновлений.");
        File part=new File(directory,"download.part"),apk=verifiedFile(context);
        publish("downloading","Скачиваем версию "+selected.version+"…",selected.version,0);
        // A one-element array lets the progress lambda keep the last percentage, so publish runs
        // only when it changes; for size 1000 and 505 bytes done, 505*100/1000 gives 50.
        long deadline=System.nanoTime()+TimeUnit.MINUTES.toNanos(10);int[] lastPercent={-1};
        try{
            try(Response response=request(selected.url,selected.size,deadline); InputStream input=response.connection.getInputStream(); FileOutputStream output=new FileOutputStream(part,false)){
                long length=response.connection.getContentLengthLong();
                // A declared length of -1 means none was sent and is allowed; copyVerified still
                // enforces the signed size and SHA-256.
                if(length!=-1&&length!=selected.size) throw new UpdateManifest.Failure("Размер APK не совпадает с подписанным списком обновлений.");
                UpdateManifest.copyVerified(input,output,selected.size,selected.sha256,deadline,(done,total)->{int percent=(int)(done*100/total);if(percent!=lastPercent[0]){lastPercent[0]=percent;publish("downloading","Скачиваем обновление: "+percent+"%",selected.version,percent);}});
                // Flushes the bytes to disk before the archive is parsed and renamed.
                output.getFD().sync();
            }
            publish("verifying","Проверяем подпись APK и издателя…",selected.version,100);
            verifyArchive(part,selected);
            // Revoke earlier read grants before the verified file is replaced.
            context.revokeUriPermission(UpdateContentProvider.uri(context),Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The previous verified file is removed first; if that fails, the new part file is
            // discarded by the finally block.
            if(apk.exists()&&!apk.delete()) throw new UpdateManifest.Failure("Не удалось заменить предыдущий файл обновления.");
            if(!part.renameTo(apk)) throw new UpdateManifest.Failure("Не удалось сохранить проверенный APK.");
            publish("ready","Версия "+selected.version+" скачана и проверена. Android попросит подтвердить установку.",selected.version,100);
        }finally{if(part.exists()) part.delete();}
    }

    /// Re-verifies the private file immediately before it is handed to
    /// Android's installer. The state moves to "verifying" first.
    public synchronized void verifyForInstallation(Runnable verified){
        // Only a downloaded release in the ready state can be handed on; other calls return
        // silently.
        if(!state.status.equals("ready")||release==null) return;
        Release selected=release;
        publish("verifying","Повторно проверяем файл перед установкой…",selected.version,100);
        worker.execute(() -> {
            try{
                selected.requireNewer(BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME);
                File apk=verifiedFile(context);
                try(InputStream input=new FileInputStream(apk)){
                    // Re-hashes the stored file into a discarding stream with a two-minute
                    // deadline and no progress callback, catching any change since download.
                    UpdateManifest.copyVerified(input,new OutputStream(){public void write(int byteValue){}public void write(byte[] bytes,int offset,int length){}},selected.size,selected.sha256,System.nanoTime()+TimeUnit.MINUTES.toNanos(2),null);
                }
                verifyArchive(apk,selected);
                publish("ready","APK проверен. Подтвердите установку в системном окне Android.",selected.version,100);
                // The callback runs only if the same release is still current and ready, so a feed
                // change or new check after verification prevents the handoff.
                main.post(() -> { if(release==selected&&state.status.equals("ready")) verified.run(); });
            }catch(Exception error){fail(error);}
        });
    }

    /**
     * Static and recomputed from the cache directory so it resolves to the same path as directory
     * without an instance.
     */
    static File verifiedFile(Context context){return new File(new File(context.getCacheDir(),"updates"),"verified-update.apk");}

    private String installedSigner()throws Exception{
        // API 28 and later use signing certificates; older versions use the legacy signatures
        // flag.
        int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
        return signer(context.getPackageManager().getPackageInfo(context.getPackageName(),flags));
    }
    private static String signer(PackageInfo info)throws Exception{
        Signature[] signatures=Build.VERSION.SDK_INT>=28?(info.signingInfo==null?null:info.signingInfo.getApkContentsSigners()):info.signatures;
        // Zero, null or multiple signers are rejected; exactly one certificate is hashed with
        // SHA-256 and hex-encoded.
        if(signatures==null||signatures.length!=1) throw new UpdateManifest.Failure("Не удалось подтвердить единственного издателя APK.");
        return UpdateManifest.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
    }
    /**
     * Parses the APK without installing it, rejects it if unreadable or if its minSdkVersion
     * exceeds this device, then compares its package, version, debuggable flag and signer with the
     * release and the installed signer.
     */
    private void verifyArchive(File apk,Release selected)throws Exception{
        int flags=Build.VERSION.SDK_INT>=28?PackageManager.GET_SIGNING_CERTIFICATES:PackageManager.GET_SIGNATURES;
        PackageInfo info=context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),flags);
        if(info==null||info.applicationInfo==null) throw new UpdateManifest.Failure("APK не соответствует версии или подписи установленного HATER VPN.");
        if(info.applicationInfo.minSdkVersion>Build.VERSION.SDK_INT) throw new UpdateManifest.Failure("Для этой версии HATER VPN требуется более новая версия Android.");
        UpdateManifest.validateArchive(selected,info.packageName,info.versionName,Build.VERSION.SDK_INT>=28?info.getLongVersionCode():info.versionCode,(info.applicationInfo.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0,signer(info),installedSigner());
    }

    /**
     * Failure messages are shown as written; any other exception gets a generic message, and the
     * release version is kept when one is set.
     */
    private void fail(Exception error){publish("error",error instanceof UpdateManifest.Failure ? error.getMessage() : "Не удалось проверить или скачать обновление. Проверьте интернет и адрес сервера, затем повторите попытку.",release==null?"":release.version,0);}
    /**
     * Each bulk read checks the deadline and thread interrupt, and bounded stops at 262144 bytes.
     */
    private static byte[] readFeed(InputStream input,long deadline)throws IOException{return UpdateManifest.bounded(new FilterInputStream(input){public int read(byte[] bytes,int offset,int count)throws IOException{if(System.nanoTime()>deadline||Thread.currentThread().isInterrupted()) throw new UpdateManifest.Failure("Время проверки обновлений истекло.");return super.read(bytes,offset,count);}},262144);}

    /**
     * Redirects are followed manually: hop runs 0 to 3, so at most three redirects are taken
     * before giving up, and each Location is resolved by UpdateManifest.redirect against the
     * original and current URIs. A non-200 status, a declared length over maximumBytes or a
     * compressed encoding fails; compression is refused so byte counts match the signed size.
     */
    private static Response request(URI owner,long maximumBytes,long deadline)throws IOException{
        URI current=owner;
        for(int hop=0;hop<=3;hop++){
            if(System.nanoTime()>deadline) throw new UpdateManifest.Failure("Время подключения к серверу обновлений истекло.");
            HttpsURLConnection connection=(HttpsURLConnection)current.toURL().openConnection();
            boolean accepted=false;
            try{
                connection.setInstanceFollowRedirects(false);connection.setConnectTimeout(10_000);connection.setReadTimeout(15_000);connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent","HATER-VPN-Android/"+BuildConfig.VERSION_NAME);connection.setRequestProperty("Accept-Encoding","identity");
                int status=connection.getResponseCode();
                if(status==301||status==302||status==303||status==307||status==308){current=UpdateManifest.redirect(owner,current,connection.getHeaderField("Location"),hop);continue;}
                if(status!=200) throw new UpdateManifest.Failure("Сервер обновлений не выдал запрошенный файл.");
                if(connection.getContentLengthLong()>maximumBytes) throw new UpdateManifest.Failure("Ответ сервера обновлений превышает разрешённый размер.");
                String encoding=connection.getContentEncoding();if(encoding!=null&&!encoding.equalsIgnoreCase("identity")) throw new UpdateManifest.Failure("Сжатый ответ сервера обновлений не поддерживается.");
                accepted=true;return new Response(connection);
            }finally{if(!accepted) connection.disconnect();}
        }throw new UpdateManifest.Failure("Не удалось получить файл обновления.");
    }
    /**
     * Lets try-with-resources disconnect the accepted connection when the caller's block ends.
     */
    private static final class Response implements AutoCloseable{final HttpsURLConnection connection;Response(HttpsURLConnection connection){this.connection=connection;}public void close(){connection.disconnect();}}
}
