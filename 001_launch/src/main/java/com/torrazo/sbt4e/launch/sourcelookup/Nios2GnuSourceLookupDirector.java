/*
 * Builds the default source lookup path for a nios2 launch from the platform default container, an
 * optional container that maps libstdc++ multilib header paths, and the Newlib source directory,
 * searched in that order. The mapping comes from running nios2-elf-gcc twice. The -v run gives the
 * exec-prefix and version, and -print-multi-lib gives the multilib subdirectories. Each multilib
 * is then paired with each subdirectory of a local libstdc++ include tree. Any failure while
 * building that mapping is logged and only drops that container. Processes are spawned through
 * CDT's ProcessFactory via a small IProcessFactory adapter.
 */
package com.torrazo.sbt4e.launch.sourcelookup;

import com.torrazo.sbt4e.launch.Activator;
import com.torrazo.sbtgui.core.commandline.Executable;
import com.torrazo.sbtgui.core.commandline.Executor;
import com.torrazo.sbtgui.core.environ.Nios2Environ;
import com.torrazo.utilities.IProcessFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.core.sourcelookup.MappingSourceContainer;
import org.eclipse.cdt.debug.internal.core.sourcelookup.CSourceLookupDirector;
import org.eclipse.cdt.debug.internal.core.sourcelookup.MapEntrySourceContainer;
import org.eclipse.cdt.utils.spawner.ProcessFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.DirectorySourceContainer;

public class Nios2GnuSourceLookupDirector extends CSourceLookupDirector
{
    @Override
    public void initializeDefaults (ILaunchConfiguration configuration) throws CoreException
    {
        // setSourceContainers at the end replaces whatever containers the superclass set here, so
        // the list built below is the final lookup order.
        super.initializeDefaults(configuration);

        ArrayList< ISourceContainer > sc_list = new ArrayList< ISourceContainer >();
        sc_list.add(new DefaultSourceContainer());
        // Null when the gcc queries or the directory scan fail; the multilib container is then
        // simply omitted and lookup falls through to Newlib.
        final ISourceContainer sc_multiLib = getMultiLibSourceContainer();
        if (sc_multiLib != null)
            sc_list.add(sc_multiLib);
        sc_list.add(getNewlibSourceContainer());

        setSourceContainers(sc_list.toArray(new ISourceContainer[sc_list.size()]));
    }

    /**
     * Returns the default source container for nios2:
     * /local_root/<Nios2Environ.getNios2Src()>
     * 
     * @return an ISourceContainer for nios2 Newlib sources
     */
    protected ISourceContainer getNewlibSourceContainer ()
    {
        final Path srcDirectory = new Path(Nios2Environ.getNios2Src());
        // The true flag makes the container search subfolders of the source directory as well.
        final DirectorySourceContainer directorySourceContainer =
                new DirectorySourceContainer(srcDirectory, true);
        return directorySourceContainer;
    }

    /**
     * @return the default source container for multi-lib headers
     *         <code>MappingSourceContainer</code>. May return null.
     */
    protected ISourceContainer getMultiLibSourceContainer ()
    {
        Executor exe = new Executor();

        Executable gccVersion;
        try
        {
            // 
            // Get exec-prefix has follows:
            // /local_root/H-x86_64-pc-unknown-linux-gnu/bin/../
            // lib/gcc/nios2-elf/4.3.2/../../../../nios2-elf
            // 
            gccVersion = new Executable("nios2-elf-gcc -v", null, false, getProcessFactory());
            Process exe_process = exe.getProcess(gccVersion);
            // gcc -v prints its configuration on stderr, which is why the error stream is read
            // rather than stdout.
            InputStream is_gccVersion = exe_process.getErrorStream();
            String execPrefix = "";
            // The \A delimiter makes next() return the whole stream as one token; if gcc printed
            // nothing, next() throws NoSuchElementException, which the generic catch logs before
            // null is returned.
            Scanner s_gccVersion = new Scanner(is_gccVersion).useDelimiter("\\A");
            String gccVersionOut = s_gccVersion.next();
            // Its output is read to the end: the process and its streams are released
            exe_process.destroy();
            // Captures the run of non-whitespace after the option, so a configure line with
            // further options yields only the prefix path.
            Pattern p_gccVersion = Pattern.compile("--exec-prefix=([^\\s]*)");
            Matcher m_gccVersion = p_gccVersion.matcher(gccVersionOut);
            if (m_gccVersion.find())
            {
                execPrefix = m_gccVersion.group(1);
                execPrefix = workaroundExecPrefix(execPrefix);
                // The rewritten prefix gets nios2-elf appended, and every backend path below is
                // built under it.
                execPrefix = Nios2Environ.appendFileSeparator(execPrefix)+"nios2-elf";

                String gccVersion_major_minor = "";
                // Only major.minor is kept, e.g. "gcc version 4.3.2" gives "4.3", which names the
                // local gcc-4.3 source directory.
                p_gccVersion = Pattern.compile("gcc version (\\d+\\.\\d+)");
                m_gccVersion = p_gccVersion.matcher(gccVersionOut);
                if (m_gccVersion.find())
                    gccVersion_major_minor = m_gccVersion.group(1);
                else
                    throw new Exception(gccVersion.getCommand()+": Unable to retrieve gcc version: "+gccVersionOut);
                // 
                // Get multi-lib paths:
                // i386;
                // i386/sse2;nios2/sse2/64;@fsse2
                // nios2/sse2
                // 
                Executable gccPrintMultiLib = new Executable("nios2-elf-gcc -print-multi-lib", null, false, getProcessFactory());
                exe_process = exe.getProcess(gccPrintMultiLib);
                InputStream is_multiLib = exe_process.getInputStream();
                Scanner s_multiLib = new Scanner(is_multiLib).useDelimiter("\\n");
                // The greedy group captures up to the last semicolon on a line, e.g. "a;b;@c"
                // gives "a;b"; lines with no semicolon are skipped.
                Pattern p_multiLib = Pattern.compile("(.*);");
                List< String > multilibs = new ArrayList< String >();
                while (s_multiLib.hasNext())
                {
                    String option = s_multiLib.next();
                    m_gccVersion = p_multiLib.matcher(option);
                    if (m_gccVersion.find())
                    {
                        final String group = m_gccVersion.group(1);
                        multilibs.add(group);
                    }
                }
                exe_process.destroy();
                // An empty list is treated as a failure so that no container without entries is
                // returned.
                if (multilibs.isEmpty())
                    throw new Exception(gccPrintMultiLib.getCommand()+": Unable to retrieve any multi-lib path");
                // 
                // Scan $bin/gnu/src/gcc-<version>/libstdc++-v3/include and map
                // all its sub-directories
                // 
                MappingSourceContainer mappingSourceContainer = new MappingSourceContainer("multi-lib");
                String mapping = Nios2Environ.appendFileSeparator(Nios2Environ.getNios2Bin())
                        +"gnu"+File.separator+"src"+File.separator+"gcc-"+gccVersion_major_minor
                        +File.separator+"libstdc++-v3"+File.separator+"include"+File.separator;
                File mapping_file = new File(mapping);

                if (mapping_file.isDirectory() == false)
                    throw new Exception(mapping_file.getAbsolutePath()+" is not a valid directory");
                File[] pathes_file = mapping_file.listFiles();
                List< File > mapping_files = new ArrayList< File >();
                // Plain files in the include directory are ignored; only subdirectories become
                // mapping targets.
                for (File temp : pathes_file)
                    if (temp.isDirectory())
                        mapping_files.add(temp);
                // backendPath depends only on the multilib, so each multilib's compiled-in include
                // path is mapped to every local subdirectory in turn; 2 multilibs and 3
                // subdirectories give 6 entries.
                for (String multilib : multilibs)
                    for (File path : mapping_files)
                    {
                        String backendPath =
                                Nios2Environ.appendFileSeparator(execPrefix)+multilib+File.separator
                                        +"libstdc++-v3"+File.separator+"include";
                        MapEntrySourceContainer tmp_mo =
                                new MapEntrySourceContainer(new Path(backendPath), new Path(path.getPath()));
                        mappingSourceContainer.addMapEntry(tmp_mo);
                    }
                return mappingSourceContainer;
            } // if
            else
            {
                throw new Exception(gccVersion.getCommand()
                        +": Unable to retrieve the value for \"exec-prefix\": "+gccVersionOut);
            }
        }
        catch (IOException e)
        {
            // A spawn failure is logged by message only; control then falls through to return
            // null.
            Activator.logError("Unable to spawn process in source lookup director");
        }
        catch (Exception e)
        {
            // Also catches the exceptions thrown above for missing prefix, version, multilibs or
            // directory, so callers only ever see null.
            Activator.log(e);
        }
        return null;
    }

    protected IProcessFactory getProcessFactory ()
    {
        return new IProcessFactory() {
            @Override
            public Process createProcess (String[] cmdarray, String[] env, File dir) throws IOException
            {
                // Only the command array and environment are forwarded to CDT's spawner.
                return ProcessFactory.getFactory().exec(cmdarray, env);
            }
        };
    }

    /**
     * Replaces the leading "H-" of the exec-prefix directory name with
     * "build-gcc.nios2-elf.".
     */
    static String workaroundExecPrefix (String execPrefix)
    {
        final File file = new File(execPrefix);
        final String parent = file.getParent();
        final String oldName = file.getName();
        // replaceFirst replaces the first "H-" anywhere in the name, e.g. "xH-y" becomes
        // "xbuild-gcc.nios2-elf.y"; a name without it is kept unchanged, and only the last path
        // component is touched.
        String newName = oldName.replaceFirst("H-", "build-gcc.nios2-elf.");
        execPrefix = Nios2Environ.appendFileSeparator(parent)+newName;
        return execPrefix;
    }
}
