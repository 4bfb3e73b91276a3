/*
 * Application subclass that runs one-time process setup and records crashes. onCreate first
 * installs itself as the default uncaught-exception handler, then initialises the relay client and
 * language manager, prunes stale cache files and copies bundled example assets into private
 * storage. A static instance, set in the constructor, gives global access to helpers for
 * preferences, version info, raw resources and per-page cache file names. The crash handler writes
 * a report to crash.txt and then hands the exception to the previously installed handler.
 */
package com.quanolix.app.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import app.core.LanguageManager;
import app.relay.RelayClient;
import app.relay.SessionStore;

public class Application extends android.app.Application implements Thread.UncaughtExceptionHandler {
	/**
	 * Assigned in the constructor, so getInstance returns null only if called before the framework
	 * creates the Application.
	 */
	private static Application instance;
	/**
	 * Handler that was installed before onCreate replaced it; uncaughtException forwards to it
	 * after writing the report.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Held in memory only, so every new process starts at ACTIVE until setState is called.
	 */
	private SessionStore.SessionStatus state = SessionStore.SessionStatus.ACTIVE;

	public Application() {
        super();
        instance = this;
	}

	public static DisplayMetrics getDisplayMetrics() {
        return Application.getInstance().getResources().getDisplayMetrics();
    }

    private void installExamples() {
        SharedPreferences prefs = getPreferences();
        if (prefs.getBoolean("installed_examples", false)) {
            return;
        }

        // The flag is written before any file is copied, so if copying fails the examples are not
        // retried on later launches.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("installed_examples", true);
        editor.apply();

        AssetManager am = getAssets();
        byte[] buffer = new byte[8192];
        String filename = null;
        FileOutputStream fos = null;
        InputStream is = null;

        try  {
            String[] files = am.list("examples");
            if (files == null) {
                return;
            }

            for (String file : files) {
                filename = file;
                File localFile = new File(getFilesDir(), filename);
                // Files already present in private storage are left untouched, which keeps any
                // user edits to an example.
                if (localFile.exists()) {
                    continue;
                }

                is = am.open("examples/" + filename);
                fos = openFileOutput(filename, Context.MODE_PRIVATE);
                int l;
                while ((l = is.read(buffer)) >= 0) {
                    fos.write(buffer, 0, l);
                }
                fos.close();
                // Nulling the stream marks this file as complete, so the finally block will not
                // delete it.
                fos = null;
                is.close();
                is = null;
            }
        } catch (Exception e) {
            Log.e("MDS", e.toString());
        } finally {
            // A stream still open here means the copy of the file named by filename failed
            // partway; the partial file is closed and removed.
            if (fos != null) {
                try {
                    fos.close();
                    deleteFile(filename);
                } catch (IOException ignore) {}
            }

            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    public static Application getInstance() {
        return instance;
    }

    private void clearOldCache() {
	    try {
            File dir = getCacheDir();
            if (dir == null || !dir.exists()) {
                return;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }

            // Three days in milliseconds is 3 × 24 × 3600 × 1000 = 259,200,000, which still fits
            // in int arithmetic before being widened to long.
            long limit = System.currentTimeMillis() - 3 * 24 * 3600 * 1000;
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }

                long accessTime = file.lastModified();
                // A lastModified of 0 means the time could not be read, so such files are kept
                // rather than treated as old.
                if (accessTime > 0 && accessTime < limit) {
                    file.delete();
                }
            }
        } catch (Exception ignore) {}
    }

    @SuppressLint("DefaultLocale")
    public void deleteCachedFiles(final int pageId) {
        // For pageId 7 the prefix is "7-", matching names from buildCacheFileName; "17-x.res" does
        // not match because startsWith checks from the first character.
        final String prefix = String.format("%d-", pageId);

        File[] files = getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename)
            {
                return filename.startsWith(prefix) && filename.endsWith(".res");
            }
        });

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public byte[] readRawResource(int resourceId) throws IOException {
        try (InputStream inputStream = getApplicationContext().getResources().openRawResource(resourceId)) {
            // The whole stream is sized from available() and read in a single call; if that call
            // returns fewer bytes, the method returns null instead of a truncated array.
            int size = inputStream.available();
            byte[] buffer = new byte[size];

            if (inputStream.read(buffer) != size) {
                return null;
            } else {
                return buffer;
            }
        }
    }

    @SuppressLint("DefaultLocale")
    public String buildCacheFileName(int pageId, String filename) {
        // Example: pageId 3 and "img/a b.png" become "img_a b.png", then "img_a%20b.png" after
        // Uri.encode, giving "3-img_a%20b.png.res".
        filename = filename.replace("/", "_").replace("\\", "_");
        filename = Uri.encode(filename);
        return String.format("%d-%s.res", pageId, filename);
    }

    public SharedPreferences getPreferences()  {
		// Single preferences file read by installExamples and isSettingsLocked.
		return this.getSharedPreferences("MobileData", Activity.MODE_PRIVATE);
	}

    public int getVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Any lookup failure returns 0; getVersionName returns null in the same case.
            return info.versionCode;
        } catch (Exception ignore) {}

        return 0;
    }

    public String getVersionName() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            return info.versionName;
        } catch (Exception ignore) {}

        return null;
    }

    public boolean isSettingsLocked() {
	    SharedPreferences prefs = getPreferences();
	    boolean locked = prefs.getBoolean("settings_locked", false);
	    String password = prefs.getString("password", "");
	    // A lock flag with an empty password counts as unlocked.
	    return locked && password.length() > 0;
    }

    public SessionStore.SessionStatus getState() {
	    return state;
    }

    public void setState(SessionStore.SessionStatus status) {
	    this.state = status;
    }

    @Override
	public void onCreate() {
		super.onCreate();

		// set uncaught exception handler
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the remaining setup so that crashes during relay, language or file
        // initialisation are also written to crash.txt.
        Thread.setDefaultUncaughtExceptionHandler(this);

        RelayClient.getInstance(this);

        LanguageManager.getInstance();

        // clear cache
        clearOldCache();

        // install examples
        installExamples();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		RelayClient.dispose();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
        PrintStream ps = null;
		try {
            // MODE_PRIVATE overwrites the file, so only the most recent crash is kept.
            ps = new PrintStream(openFileOutput("crash.txt", MODE_PRIVATE));

			PackageInfo pInfo = null;
			try {
				pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				ps.println("* APK *");
				ps.println(getPackageName());
				ps.println(String.valueOf(pInfo.versionCode));
				ps.println("");
			} catch (PackageManager.NameNotFoundException ignore) {
			}

			ps.println("* DEVICE *");
			ps.println(Build.BRAND);
			ps.println(Build.MODEL);
			ps.println(String.valueOf(Build.VERSION.SDK_INT));
			ps.println("");

			ps.println("* EXCEPTION *");
			ps.println(exception.getClass().getName());
			if (exception.getMessage() != null) {
			    ps.println(exception.getMessage());
			}
			ps.println("");

            ps.println("* STACK TRACE *");
            exception.printStackTrace(ps);
            ps.println("");

			ps.close();
		} catch (IOException e) {
			if (ps != null) {
				ps.close();
			}
		} catch (RuntimeException | Error e) {
			if (ps != null) {
				ps.close();
			}
			// A runtime exception or error raised while writing is rethrown after closing, so the
			// chained handler is not called in that case.
			throw e;
		}
		
		// With no earlier handler, the process exits with status 2.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, exception);
		} else {
			System.exit(2);
		}
	}
}
