// Stand-in for the host's object input stream: refuses a stream whose object is not of the named
// class.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ITOMObjectInputStream extends ObjectInputStream
{
    private String className;
    private boolean first = true;

    public ITOMObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        if (first && className != null && !className.equals(desc.getName()))
        {
            throw new InvalidClassException(desc.getName(), "expected " + className);
        }

        first = false;
        return super.resolveClass(desc);
    }
}
