/*
 * Process-wide singleton that fetches intro and outro template images in the background. It also
 * holds intro/outro info that other screens set aside. For each template it checks the Horizontal
 * and Vertical folders and downloads any image not yet present. Each download is saved as
 * "<templateName>.recorder", so the base-name lookup in listFilesInFolders can find it on later
 * runs. Every download uses the tag "IntroOutroFileManager", and release cancels all requests with
 * that tag and clears the held info.
 */
package com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro;

import android.text.TextUtils;

import com.valravan.videorecording.screen.recorder.DuRecorderApplication;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.Template;
import com.valravan.videorecording.screen.recorder.main.videos.edit.activities.inoutro.model.TemplateParser;
import com.valravan.videorecording.screen.recorder.main.videos.edit.model.VideoEditPlayerInfo;
import com.valravan.videorecording.screen.recorder.utils.Logger;
import com.valravan.videorecording.screen.recorder.utils.ThreadHelper;
import com.valravan.videorecording.screenrecorder.base.download.AudioDownloadRequest;
import com.valravan.videorecording.screenrecorder.base.download.FileDownloadTask;
import com.valravan.videorecording.screenrecorder.base.download.RequestQueueProvider;
import com.valravan.videorecording.screenrecorder.base.util.storage.AppStoragePaths;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroOutroManager {
    private static IntroOutroManager instance;
    private VideoEditPlayerInfo.IntroAndOutroInfo introOutroInfo;

    /**
     * Lazily creates the single instance under a class lock, checking again inside the lock so
     * concurrent first calls do not create two.
     */
    public static IntroOutroManager getInstance() {
        if (instance == null) {
            synchronized (IntroOutroManager.class) {
                if (instance == null) {
                    instance = new IntroOutroManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts both download passes on background threads and returns at once.
     */
    public void refresh() {
        downloadIntros();
        downloadOutros();
    }

    /**
     * Returns base name to absolute path for every file in all custom directories mapped to the
     * given relative folder.
     */
    public Map<String, String> listFilesInFolder(String folderPath) {
        String[] filePaths = AppStoragePaths.CustomDirPaths.getCustomDirs(folderPath);
        return listFilesInFolders(filePaths);
    }
    //下载片头模板的横屏和竖屏资源
    private void downloadIntros() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Template loading and file checks run on the worker thread; a null list means
                // there is nothing to download.
                List<Template> intros = TemplateParser.loadIntroTemplates();
                if (intros != null) {
                    for (Template intro : intros) {
                        // Each template is checked separately per orientation, so a template that
                        // has only its horizontal image still gets its vertical one.
                        if (!isDownloaded(intro.templateName, "/IntroOutro/Intro/Horizontal")) {
                            // Downloads go into the single custom dir for the folder, while
                            // isDownloaded searches every dir returned by getCustomDirs.
                            String localPath = getFolderPath("/IntroOutro/Intro/Horizontal")
                                    + File.separator + intro.templateName + ".recorder";
                            createDownloader(localPath, intro.hImageUrl).start();
                        }

                        if (!isDownloaded(intro.templateName, "/IntroOutro/Intro/Vertical")) {
                            String localPath = getFolderPath("/IntroOutro/Intro/Vertical")
                                    + File.separator + intro.templateName + ".recorder";
                            createDownloader(localPath, intro.vImageUrl).start();
                        }
                    }
                }
            }
        });
    }
    //下载片尾模板的横屏和竖屏资源
    private void downloadOutros() {
        ThreadHelper.execute(new Runnable() {
            @Override
            public void run() {
                // Same flow as downloadIntros, using the outro template list and the Outro
                // folders.
                List<Template> outros = TemplateParser.loadOutroTemplates();

                if (outros != null) {
                    for (Template outro : outros) {
                        if (!isDownloaded(outro.templateName, "/IntroOutro/Outro/Horizontal")) {
                            String localPath = getFolderPath("/IntroOutro/Outro/Horizontal")
                                    + File.separator + outro.templateName + ".recorder";
                            createDownloader(localPath, outro.hImageUrl).start();
                        }

                        if (!isDownloaded(outro.templateName, "/IntroOutro/Outro/Vertical")) {
                            String localPath = getFolderPath("/IntroOutro/Outro/Vertical")
                                    + File.separator + outro.templateName + ".recorder";
                            createDownloader(localPath, outro.vImageUrl).start();
                        }
                    }
                }
            }
        });
    }

    private boolean isDownloaded(String templateName, String folderPath) {
        // Lists the folders again on every call, so each template check reads the disk again.
        Map<String, String> files = listFilesInFolders(AppStoragePaths.CustomDirPaths.getCustomDirs(folderPath));

        // Matches by name without extension; for example, "Classic.recorder" counts as downloaded
        // for the template "Classic".
        return files.containsKey(templateName);
    }

    public Map<String, String> listFilesInFolders(String[] folderPaths) {
        // key: base name without extension; value: absolute path
        Map<String, String> files = new HashMap<>();

        // Empty paths are skipped, and a folder that does not exist gives a null listFiles, which
        // is also skipped.
        for (String folderPath : folderPaths) {
            if (TextUtils.isEmpty(folderPath)) {
                continue;
            }

            File folder = new File(folderPath);
            File[] fileList = folder.listFiles();

            if (fileList != null) {
                for (File file : fileList) {
                    // Only direct files are listed; subfolders are not searched.
                    if (!file.isDirectory()) {
                        String absolutePath = file.getAbsolutePath();
                        String baseName = getBaseName(absolutePath);
                        if (baseName != null) {
                            // Base names that repeat across folders or extensions overwrite
                            // earlier entries, so the last file listed wins.
                            files.put(baseName, absolutePath);
                        }
                    }
                }
            }
        }

        return files;
    }

    private String getBaseName(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        try {
            // For example, "/a/Intro/Classic.recorder" gives "Classic". With no dot, the end index
            // is -1 and substring throws. A dot before the last slash also throws, because the
            // start index is then past the end index.
            return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
        } catch (IndexOutOfBoundsException ignored) {
            // no extension in the path
        }

        return null;
    }

    private String getFolderPath(String path) {
        return AppStoragePaths.CustomDirPaths.getCustomDir(path);
    }

    private FileDownloadTask createDownloader(String localPath, String url) {
        // The tag passed here is the one release() cancels. The listener only logs results and
        // ignores progress.
        return new FileDownloadTask(localPath, url, "IntroOutroFileManager", new AudioDownloadRequest.DownloadListener() {
            @Override
            public void onSuccess(String path) {
                Logger.error("IntroOutroFileManager", "onDownloadSuccess:" + path);
            }

            @Override
            public void onError(String errorInfo) {
                Logger.error("IntroOutroFileManager", "onDownloadFailed:" + errorInfo);
            }

            @Override
            public void onCancel() {
                Logger.error("IntroOutroFileManager", "onDownloadCancel");
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Holds intro/outro info in memory for later screens; the crop screen stores info here when it
     * removes it from the edit.
     */
    public void setIntroOutroInfo(VideoEditPlayerInfo.IntroAndOutroInfo info) {
        this.introOutroInfo = info;
    }

    public VideoEditPlayerInfo.IntroAndOutroInfo getIntroOutroInfo() {
        return introOutroInfo;
    }

    /**
     * Cancels all in-flight template downloads in the app-wide request queue as well as clearing
     * the held info.
     */
    public void release() {
        introOutroInfo = null;
        RequestQueueProvider.getRequestQueue(DuRecorderApplication.getAppContext()).cancelAll("IntroOutroFileManager");
    }
}
