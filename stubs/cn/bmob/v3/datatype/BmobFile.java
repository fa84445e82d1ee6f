/*
 * Stand-in for the Bmob SDK's file: uploadblock copies the file into the store's files/ folder on
 * a worker thread, reports the progress in percent and gives back the URL of the stored copy.
 */
package cn.bmob.v3.datatype;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.UploadFileListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BmobFile {
    private final File file;
    private volatile String fileUrl;

    public BmobFile(File file) {
        this.file = file;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void uploadblock(UploadFileListener listener) {
        new Thread(() -> {
            BmobException error = null;
            try {
                if (file == null || !file.isFile()) {
                    throw new BmobException("no file to upload");
                }
                // The copy is named only by the source file's name, so a later same-named upload
                // overwrites it and shares its URL; the cloud SDK gives each upload its own URL.
                File stored = new File(new File(Bmob.getStore(), "files"), file.getName());
                stored.getParentFile().mkdirs();
                try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(stored)) {
                    byte[] buf = new byte[8192];
                    long size = Math.max(file.length(), 1);
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = (int) (done * 100 / size);
                        Bmob.runOnMainThread(() -> listener.onProgress(percent));
                    }
                }
                fileUrl = stored.toURI().toString();
            } catch (IOException e) {
                error = new BmobException(e.getMessage());
            } catch (BmobException e) {
                error = e;
            }
            BmobException exception = error;
            Bmob.runOnMainThread(() -> listener.done(exception));
        }).start();
    }
}
