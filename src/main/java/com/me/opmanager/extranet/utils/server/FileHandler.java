/*
 * Wraps java.io.File for buffer and count files. Relative paths resolve against the working
 * directory. Opening an output stream first creates any missing parent folders.
 */
package com.me.opmanager.extranet.utils.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file of the server, named by its path under the server's home (the working directory).
 */
public class FileHandler
{
    private final File file;

    public FileHandler(String path)
    {
        file = new File(path);
    }

    public static String getFilePath(String path)
    {
        // For example, sessionbuffer/P1 becomes <working directory>/sessionbuffer/P1.
        return new File(path).getAbsolutePath();
    }

    public boolean exists()
    {
        return file.exists();
    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    public String[] list()
    {
        // File.list returns null when the path is not a directory or cannot be read.
        return file.list();
    }

    public boolean delete()
    {
        return file.delete();
    }

    public boolean mkdirs()
    {
        return file.mkdirs();
    }

    public String getName()
    {
        return file.getName();
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    public OutputStream getOutputStream() throws IOException
    {
        // Parent folders are created on demand, so the first write into a new buffer folder works.
        // The mkdirs result is not checked; a real failure shows up when FileOutputStream opens.
        File parent = file.getAbsoluteFile().getParentFile();

        if (parent != null)
        {
            parent.mkdirs();
        }

        // Truncates any existing file at this path.
        return new FileOutputStream(file);
    }
}
