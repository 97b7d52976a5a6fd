package med.lbenj.mix2018;

import android.os.AsyncTask;

import java.io.File;

// Deletes a file off the main thread and hands the result to its callback on the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteTaskCallback callback;

    public FileDeleteTask(DeleteTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted. The result is false only when the file
        // still exists afterwards.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted);
    }
}
