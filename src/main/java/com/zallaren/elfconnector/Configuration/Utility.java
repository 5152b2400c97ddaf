/*
 * Detects root access and runs shell commands through su. executeCommands starts "su -c sh" and
 * fills one shared CommandLineResult: two threads drain stdout and stderr, and a third writes the
 * commands and "exit" and then waits for the process. The caller waits on that writer thread for
 * up to the timeout. isDeviceRootedAndHasSUPermission first checks that an su candidate exists
 * (Superuser.apk, or an executable su in a PATH directory) and then checks that running su
 * actually succeeds. The other helpers close streams and test paths and blank strings.
 */
package com.zallaren.elfconnector.Configuration;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Utility
{
    /**
     * Filled in by the worker threads of executeCommands. resultCode stays null until the process
     * exits, so a result returned after a timeout can have a null code and partial output.
     */
    public static class CommandLineResult
    {
        //standard output from executed command
        public final StringBuffer stdout = new StringBuffer();
        //error output from executed command
        public final StringBuffer stderr = new StringBuffer();
        //result code from executed command
        public Integer resultCode = null;

        @Override
        public String toString()
        {
            return "CommandLineResult: \nSTDOUT: " + stdout.toString() + "\nSTDERR: " + stderr + "\nRESULT: " + resultCode;
        }
    }

    /**
     * Passes null commands, so the shell only receives "exit". Exit code 0 counts as success. A
     * timeout before su exits leaves resultCode null and counts as false, and so does any
     * exception, such as su not being found.
     */
    public static final boolean canExecuteSU()
    {
        try
        {
            //wait at most 10 seconds for su to respond
            CommandLineResult executeCommands = executeCommands(null, 10000);

            if (executeCommands != null)
            {
                Integer rslt = executeCommands.resultCode;

                if (rslt != null && rslt.intValue() == 0)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            return false;
        }

        return false;
    }

    /**
     * Accepts null and swallows IOException, so the stream threads can call it unconditionally
     * from their finally blocks.
     */
    public static void close(Closeable stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (IOException e)
        {
        }
    }

    public static final boolean doesDirectoryExists(String directory)
    {
        File f = new File(directory);
        return (f.exists() && f.isDirectory());
    }

    private static final boolean doesFileExists(String fileName)
    {
        File f = new File(fileName);
        return (f.exists() && f.isFile());
    }

    /**
     * Looks for an entry named su in each existing PATH directory. The executable test only runs
     * when SDK_INT is above 8, so on older releases this returns false.
     */
    private static final boolean doesSUexist()
    {
        Iterator<String> iterator = getEnvPaths().iterator();
        while (iterator.hasNext())
        {
            File file = new File((String) iterator.next(), "su");
            if (Build.VERSION.SDK_INT > 8)
            {
                if (doesFileExists(file.getAbsolutePath()) && file.canExecute())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * synchronized only covers the body up to the join. On timeout the reader and writer threads
     * can keep running and keep filling the returned object after this method has returned.
     */
    public static synchronized CommandLineResult executeCommands(final String[] commands, int timeout) throws IOException, InterruptedException
    {
        final Process process = Runtime.getRuntime().exec(new String[]
        { "su", "-c", "sh" });

        final CommandLineResult clr = new CommandLineResult();

        //consume stdout
        new Thread()
        {
            @Override
            public void run()
            {
                InputStreamReader in = null;
                try
                {
                    in = new InputStreamReader(new BufferedInputStream(process.getInputStream()), "UTF-8");
                    int c;

                    while ((c = in.read()) != -1)
                    {
                        clr.stdout.append((char)c);
                    }
                }
                catch (IOException ex)
                {
                }
                finally
                {
                    close(in);
                }
            }
        }.start();

        //consume stderr
        new Thread()
        {
            @Override
            public void run()
            {
                InputStreamReader in = null;
                try
                {
                    in = new InputStreamReader(new BufferedInputStream(process.getErrorStream()), "UTF-8");
                    int c;

                    while ((c = in.read()) != -1)
                    {
                        clr.stderr.append((char)c);
                    }
                }
                catch (IOException ex)
                {
                }
                finally
                {
                    close(in);
                }
            }
        }.start();

        //execute commands
        Thread commander = new Thread()
        {
            @Override
            public void run()
            {
                BufferedOutputStream outstream = null;
                try
                {
                    outstream = new BufferedOutputStream(process.getOutputStream());
                    if (commands != null)
                    {
                        for (String command : commands)
                        {
                            outstream.write(command.getBytes("UTF-8"));
                            outstream.write(System.getProperty("line.separator").getBytes("UTF-8"));
                            outstream.flush();
                        }
                    }
                    outstream.write("exit".getBytes("UTF-8"));
                    outstream.write(System.getProperty("line.separator").getBytes("UTF-8"));
                    outstream.flush();
                    // Blocks until su exits. This thread is the only place resultCode is set.
                    clr.resultCode = process.waitFor();
                    if (!isNullOrEmpty(clr.stdout.toString()) && (!isNullOrEmpty(clr.stderr.toString())))
                    {
                    }
                }
                catch (Exception ex)
                {
                }
                finally
                {
                    close(outstream);
                }
            }
        };

        // With a timeout above 0 the caller waits at most that many milliseconds, for example
        // 10000 in canExecuteSU. With 0 or a negative value it does not wait at all and returns
        // the still-empty result.
        commander.start();
        //wait for the commands to finish or timeout
        if (timeout > 0)
            commander.join(timeout);

        return clr;
    }

    /**
     * Splits PATH on ':' and keeps the trimmed entries that are existing directories. The TreeSet
     * drops duplicates. If PATH is unset, getenv returns null and split throws; that exception is
     * caught, so the set comes back empty.
     */
    private static final Set<String> getEnvPaths()
    {
        Set<String> ret = new TreeSet<String>();
        String[] envPaths;
        try
        {
            envPaths = System.getenv("PATH").split(":");
            if (envPaths != null)
            {
                for (String str : envPaths)
                {
                    if (doesDirectoryExists(str.trim()))
                    {
                        ret.add(str.trim());
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return ret;
    }

    /**
     * The && short-circuits, so su is executed only when a candidate binary or package file was
     * found.
     */
    public static boolean isDeviceRootedAndHasSUPermission()
    {
        //checks if the SuperUsr Package is present and has executable permissions
        return (doesFileExists("/system/app/Superuser.apk") || doesSUexist()) && canExecuteSU();
    }

    /**
     * Returns true for null, "" and whitespace-only strings such as "  ".
     */
    public static boolean isNullOrEmpty(String str)
    {
        if (str == null || str.equals("") || str.trim().length() == 0)
            return true;
        else
            return false;
    }

}
