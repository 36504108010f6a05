/*
 * Builds file paths from a storage root plus folder, name and extension parts, and reads or writes
 * files at those paths. The root comes from getPath: the app's internal files directory when
 * iExternalStorage is 0, otherwise an app-specific external directory. Data files hold raw floats
 * written by DataOutputStream and read back by DataInputStream, and text files are UTF-8. Failures
 * show a Toast and return null or false. The setters point the same object at another file, and
 * getAddress splits the current name into date, time and address parts.
 */
package ru.norvirio.answeringmachine;

import android.content.Context;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SDcard {
    Context context;

    /**
     * 0 selects internal storage; a value n of 1 or more selects entry n-1 of getExternalFilesDirs
     * when that call returns more than one directory.
     */
    int iExternalStorage;
    private String path;
    private String folder;
    private String name;
    private String ext;
    /**
     * date, time and address are filled only by parseName, which getAddress runs on each call.
     */
    private String date;
    private String time;
    private String address;

    /**
     * With empty folder, name and ext, getPathFolder returns just the root and
     * getPathFolderNameExt returns the root followed by "/".
     */
    public SDcard(Context cont, int storage) {
        //constructor for storage directories
        context = cont;
        iExternalStorage = storage;
        path = getPath();
        folder = "";
        name = "";
        ext = "";
    }

    /**
     * pathFile is taken relative to the root and split into folder, name and extension by
     * setFolderNameExt.
     */
    public SDcard(Context cont, int storage, String pathFile) {
        //constructor for source file
        context = cont;
        iExternalStorage = storage;
        path = getPath();
        setFolderNameExt(pathFile);
    }

    public SDcard(Context cont, int storage, String folder, String name, String ext) {
        //constructor for new file
        context = cont;
        iExternalStorage = storage;
        path = getPath();
        this.folder = folder;
        this.name = name;
        this.ext = ext;
    }


    // получить путь к основной карте памяти или к внешней
    public String getPath() {
        File fs[];
        // Each call reassigns the path field, so getFoldersList, which calls this, replaces any
        // value set through setPath.
        if (iExternalStorage == 0) {
            path = context.getFilesDir().toString();
        }
        else {
            fs = ContextCompat.getExternalFilesDirs(context, null);
            // With no entries the shared external storage root is used, and with one entry the
            // index is ignored; with three entries and iExternalStorage 2, fs[1] is chosen.
            if (fs.length == 0) {
                path = Environment.getExternalStorageDirectory().getPath();
            } else if (fs.length == 1) {
                path = fs[0].toString();
            } else {
                path = fs[iExternalStorage - 1].toString();
            }
        }
        return path;
    }

    // получить список папок в корне карты памяти
    public String[] getFoldersList() {
        File allFiles, allDir[];
        List<String> fileList;
        try {
            allFiles = new File(getPath(), "");
            allDir = allFiles.listFiles();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
        // каталог отсутствует или недоступен
        if (allDir == null) {
            // null means the root could not be listed, which is distinct from an empty array
            // meaning it holds no folders.
            return null;
        }
        fileList = new ArrayList<String>();

        for (File dir : allDir) {
            if (dir.isDirectory()) {
                fileList.add(dir.getName());
            }
        }
        return fileList.toArray(new String[0]);
    }

    // прочитать список файлов
    public String[] getFilesList() {
        File allFiles, allList[];
        List<String> fileList;
        try {
            allFiles = new File(getPathFolder(), "");
            allList = allFiles.listFiles();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            return null;
        }
        // каталог отсутствует или недоступен
        if (allList == null) {
            return null;
        }

        fileList = new ArrayList<String>();

        for (File file : allList) {
            // The extension test is a substring match on the whole path, not only the end of the
            // name: with ext "wav", "a.wav.bak" is listed too, and with an empty ext any path
            // containing a dot passes.
            if (!file.isDirectory() && (file.toString().contains("." + ext))) {
                fileList.add(file.getName());
            }
        }

        return fileList.toArray(new String[0]);
    }

    // запись в текущий файл
    public boolean writeFile(float[] data) {
        File cFile;
        DataOutputStream dos;
        FileOutputStream fos;
        int indx;

        try {
            // создаем каталог, если его нет
            File myPath = new File(getPathFolder());
            // Missing parent folders are created first, because FileOutputStream does not create
            // directories.
            if (!myPath.exists()) {
                if (!myPath.mkdirs()) {
                    Toast.makeText(context, R.string.make_dir_error,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            cFile = new File(getPathFolder(), getNameExt());
            // The stream is opened without append, so an existing file with the same name is
            // replaced.
            fos = new FileOutputStream(cFile);
            dos = new DataOutputStream(fos);

            indx = 0;
            // Each float takes 4 bytes, so 100 samples make a 400-byte file; readFile relies on
            // this size when it counts floats.
            while ((indx < data.length))
                dos.writeFloat(data[indx++]);

            dos.flush();
            dos.close();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // запись в текстовый файл
    public boolean writeTextFile(String data) {
        File file;
        BufferedWriter bw;
        FileOutputStream fos;
        OutputStreamWriter osw;

        try {
            // создаем каталог, если его нет
            File myPath = new File(getPathFolder());
            if (!myPath.exists()) {
                if (!myPath.mkdirs()) {
                    Toast.makeText(context, R.string.make_dir_error,
                            Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            file = new File(getPathFolder(), getNameExt());
            //открываем файл
            fos = new FileOutputStream(file);
            // The text is encoded as UTF-8, the same encoding readTextFile uses to decode it.
            osw = new OutputStreamWriter(fos, "UTF-8");
            // Обертываем поток для записи в файл
            bw = new BufferedWriter(osw);
            //запись в файл
            bw.write(data);
            //сброс буфера
            bw.flush();
            //закрываем для записи
            bw.close();
        } catch (Exception e) {
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    // чтение текущего файла
    public float[] readFile() {
        float[] ms;
        DataInputStream dis;
        FileInputStream fis;
        File cFile;

        try {
            // getPathFolderNameExt joins the same parts as getPathFolder plus getNameExt, so this
            // reads the file that writeFile writes.
            cFile = new File(getPathFolderNameExt());
            fis = new FileInputStream(cFile);
            dis = new DataInputStream(fis);

            // The float count is the file length divided by 4: a 402-byte file yields 100 floats,
            // and the 2 trailing bytes are not read.
            ms = new float[(int) cFile.length() / 4];
            for (int i = 0; i < ms.length; i++) {
                ms[i] = dis.readFloat();
            }
            dis.close();
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), e.toString(),
                    Toast.LENGTH_LONG).show();
            return null;
        }
        return ms;
    }

    // чтение текстового файла
    public String readTextFile() {
        BufferedReader br;
        FileInputStream fis;
        InputStreamReader isr;
        File cFile;
        String s = "";
        String str = "";

        try {
            cFile = new File(getPathFolder(), getNameExt());
            // открываем поток для чтения
            fis = new FileInputStream(cFile);
            isr = new InputStreamReader(fis, "UTF8");
            br = new BufferedReader(isr);

            // читаем содержимое
            while ((str = br.readLine()) != null) {
                // readLine drops the line ending, and a "\n" is appended to every line, so a file
                // without a final newline comes back with one and "\r\n" endings become "\n".
                s = s + str + "\n";
            }
            fis.close();
        } catch (Exception e) {
            Toast.makeText(context.getApplicationContext(), e.toString(),
                    Toast.LENGTH_SHORT).show();
            return null;
        }
        return s;
    }

    public boolean deleteFile() {
        File file = new File(getPathFolderNameExt());
        // Returns false when the file was not deleted, including when it does not exist.
        return file.delete();
    }

    /* генерация имени файла
        если number==0 то имя = yyyyMMdd-HHmmss (время начала записи)
        иначе имя = yyyyMMdd-HHmmss-номер
    */
    String generateName(int number) {
        SimpleDateFormat dFormat;
        String format = "yyyyMMdd-HHmmss";
        long now = System.currentTimeMillis();
        dFormat = new SimpleDateFormat(format);
        name = dFormat.format(now);
        if (number != 0) name += String.format(Locale.US, "-%d", number);
        return name;
    }

    // setters
    public void setName(String str) {
        name = str;
    }

    /**
     * Splits at the last dot and leaves the folder unchanged: "a.b.c" gives name "a.b" and ext
     * "c", and "rec" gives name "rec" and ext "".
     */
    public void setNameExt(String str) {
        int posw, post;

        posw = str.lastIndexOf(".");
        post = posw + 1;
        if (posw == -1) {
            posw = str.length();
            post = posw;
            ext = "";
        }

        name = str.substring(0, posw);
        ext = str.substring(post, str.length());
    }


    public void setPath(String str) {
        path = str;
    }

    public void setFolder(String str) {
        folder = str;
    }

    public void setExt(String str) {
        ext = str;
    }

    /**
     * "calls/rec.wav" gives folder "calls", name "rec" and ext "wav"; with no slash the folder is
     * ""; "/rec.wav" gives folder "", because the slash at index 0 is cut off.
     */
    public void setFolderNameExt(String str) {
        int posf, posname, posw, post;

        // папка
        posf = str.lastIndexOf("/");
        posname = posf + 1;
        if (posf == -1) {
            posf = 0;
            posname = 0;
        }

        // расширение
        posw = str.lastIndexOf(".");
        post = posw + 1;
        // A dot before the name start belongs to the folder: "my.dir/rec" gives name "rec" and ext
        // "".
        if ((posw == -1) || (posw < posname)) {
            posw = str.length();
            post = posw;
            ext = "";
        }

        folder = str.substring(0, posf);
        name = str.substring(posname, posw);
        ext = str.substring(post, str.length());
    }

    /**
     * Splits on the last two hyphens. "A-B-C" gives date "A", time "B" and address "C". "A-B"
     * gives date "", time "A" and address "B". A name without hyphens gives an empty date and
     * address, with the whole name as time.
     */
    private void parseName() {
        int posw, post, posd, posta;

        // адрес
        posw = name.lastIndexOf("-");
        post = posw + 1;
        if (posw == -1) {
            posw = name.length();
            post = posw;
        }

        // дата
        posd = name.substring(0, posw).lastIndexOf("-");
        posta = posd + 1;
        if (posd == -1) {
            posd = 0;
            posta = 0;
        }

        date = name.substring(0, posd);
        time = name.substring(posta, posw);
        address = name.substring(post, name.length());
    }


    // getters
    public String getPathFolderNameExt() {
        // An empty folder adds no extra slash and an empty ext adds no dot: root "r", folder "",
        // name "n" and ext "" give "r/n".
        String name_file = path + "/";
        if (folder.length() > 0) {
            name_file += folder + "/";
        }
        name_file += name;
        if (ext.length() > 0) {
            name_file += "." + ext;
        }
        return name_file;
    }

    public String getPathFolder() {
        String name_file = path;
        if (folder.length() > 0) {
            name_file += "/" + folder;
        }
        return name_file;
    }

    public String getNameExt() {
        String name_file = name;
        if (ext.length() > 0) {
            name_file += "." + ext;
        }
        return name_file;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        // parseName runs on each call, so the address always follows the current name, including
        // one set by generateName or setName.
        parseName();
        return address;
    }

    public String getExt() {
        return ext;
    }
}
