/*
 * Runs shell commands through su, either to test whether root access is granted, to start a
 * command in the background, or to run command batches and collect their output. One-shot helpers
 * start a new su process per call, write commands to its stdin or pass one with -c, and read
 * stdout while a helper thread drains stderr. The g_ fields instead keep one su process alive
 * across calls to g_execBatchShell, execBatchShell and g_execLineShell, whose output is never
 * read.
 */
package com.ralvatia.tool;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class RootUtil {	
	
	/**
	 * Judges root access only by su's exit status after an echo and exit: true only for exit code
	 * 0, false for a non-zero code or any exception, such as su not being found.
	 */
	public static boolean upgradeRootPermission() {
	       Process process = null;
	       DataOutputStream os = null;
	       try {
	               process = Runtime.getRuntime().exec("su"); //切换到root帐号
	               os = new DataOutputStream(process.getOutputStream());
	               os.writeBytes("echo hello root"+"\n");
	               os.writeBytes("exit\n");
	               os.flush();
	               // waitFor returns only once su ends, which depends on the exit line written
	               // above; otherwise the shell would keep waiting for input.
	               int code = process.waitFor();
	               System.out.println("code="+code);
	               if (code==0){
	            	   return true;
	               }
	       } catch (Exception e) {
	           e.printStackTrace();
	       }finally{
	           try{
	               if(os!=null){
	                   os.close();
	               }
	               process.destroy();
	           }catch(Exception e){
	           }
	       }
	       return false;
	    }
	
    /**
     * Returns true at once; the command runs later on its own thread, and its output is never read.
     * cmd is written followed by a line end, so the shell runs it; then su's input is closed, so
     * the shell exits, and the thread waits for it and destroys it.
     */
    public static boolean exec(final String cmd) {
    	Log.i("ralvatia_core", "exec.............");
    	Log.i("ralvatia_core", cmd);
    	Log.i("ralvatia_core", "exec.............");

    	new Thread(new Runnable() {
    		
    		@Override
    		public void run() {
		       int code = 0;
		       try {
		               Process process = Runtime.getRuntime().exec("su");
		               OutputStream out = process.getOutputStream();
		               out.write((cmd+LINEBREAK).getBytes());
		               out.flush();
		               out.close();
		               code = process.waitFor();
		               process.destroy();
		               System.out.println("code="+code);
		       } catch (Exception e) {
		           e.printStackTrace();
		       }
    		}
    	}).start();
    	return true;
    }
	 /**
	  * Same check as upgradeRootPermission; destroying the process also closes its streams.
	  */
	 public static boolean getRootPermission() {
	        Process process = null;
	        OutputStream out = null;
	        try {
	                process = Runtime.getRuntime().exec("su");
	                out = process.getOutputStream();
	                out.write("echo hello root\n".getBytes());
	                out.write("exit\n".getBytes());
	                out.flush();
	                int code = process.waitFor();
	                System.out.println("code="+code);
	                return code==0;
	        } catch (Exception e) {
	                e.printStackTrace();
	        } finally {
	                if (process != null) {
	                        process.destroy();
	                }
	        }
	        return false;
	}
	 
	 private static final String LINEBREAK = "\n";  
	 /**
	  * Appends reader's non-blank lines, each ending in "\n", to lines on a thread of its own, so a
	  * full error pipe cannot block the process while the caller reads its stdout. Join the
	  * returned thread before using lines.
	  */
	 private static Thread readLines(final BufferedReader reader, final StringBuffer lines) {
		 Thread thread = new Thread(new Runnable() {
			 @Override
			 public void run() {
				 try {
					 String line;
					 while ((line = reader.readLine()) != null) {
						 if (!"".equals(line.trim())) {
							 lines.append(line + LINEBREAK);
						 }
					 }
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 });
		 thread.start();
		 return thread;
	 }
	 /**
	  * Writes every command and then exit into one su shell and closes its input so the shell runs
	  * to completion; returns all non-blank stdout lines followed by all non-blank stderr lines,
	  * each ending in a line break.
	  */
	 public static String g_execBatchShell1(String[] cmds) throws IOException  
	  
	 {  
			Process  process = Runtime.getRuntime().exec("su");  
		    OutputStream out = process.getOutputStream();   
		    for(String cmd:cmds){  
		        out.write((cmd+LINEBREAK).getBytes());  
		    }  
		    out.write("exit\n".getBytes());  
		    out.flush();  
		    out.close();  
		    BufferedReader stdout = new BufferedReader(  
		            new InputStreamReader(process.getInputStream()),10240);  
		    BufferedReader stderr = new BufferedReader(  
		            new InputStreamReader(process.getErrorStream()),10240);  
		    String line=  "";
		    String retString = "";
		    // stderr is read alongside stdout and its lines are added once stdout reaches end of
		    // stream, so all stdout lines come before any stderr lines.
		    StringBuffer errLines = new StringBuffer();
		    Thread errReader = readLines(stderr, errLines);
		    while ( (line = stdout.readLine())  != null) {  
		    	if(!"".equals(line.trim())){
		    		retString+=(line+LINEBREAK);
	        	}
		    }  
		    try {
		    	errReader.join();
		    } catch (InterruptedException e) {
		    	// An interrupt while waiting for the stderr reader is reported as an I/O
		    	// interruption, matching the method's throws clause.
		    	throw new InterruptedIOException();
		    }
		    retString += errLines;
		    stdout.close();  
		    stderr.close();  
		    process.destroy();  
		    return retString;
	}
	 
	 /**
	  * One long-lived su shell shared by g_execBatchShell, execBatchShell and g_execLineShell; it
	  * starts on the first call and is replaced only when a write to it fails.
	  */
	 public static Process g_process = null;
	  public static OutputStream g_out = null;
	  public static DataOutputStream g_dataOut = null;
	  public static void g_execBatchShell(String[] cmds) throws IOException  {
		  if(g_process==null){
				g_process = Runtime.getRuntime().exec("su");
			    g_out = g_process.getOutputStream(); 
			    g_dataOut = new DataOutputStream(g_out);
		  }
		   for(String s:cmds){  
				// The trailing line break makes the shell run the command once flushed; the method
				// returns after flushing and does not wait for the commands to finish.
				s+=(LINEBREAK);
				try{
					g_dataOut.writeBytes(s);
				}catch(Exception e){
					e.printStackTrace();
					g_process.destroy();
					g_process = Runtime.getRuntime().exec("su");
					g_out = g_process.getOutputStream();
					g_dataOut = new DataOutputStream(g_out);
					g_dataOut.writeBytes(s);
				}
				g_dataOut.flush();
			}
	  }
	  
	  /**
	   * Behaves like g_execBatchShell on the same g_ process, so commands from both methods run in
	   * one shell and share its working directory and variables.
	   */
	  public static void execBatchShell(String[] cmds) throws IOException  {
			if(g_process==null){
				g_process = Runtime.getRuntime().exec("su");
			    g_out = g_process.getOutputStream(); 
			    g_dataOut = new DataOutputStream(g_out);
			}
			for(String s:cmds){  
				s+=(LINEBREAK);
				try{
					g_dataOut.writeBytes(s);
				}catch(Exception e){
					e.printStackTrace();
					g_process.destroy();
					g_process = Runtime.getRuntime().exec("su");
					g_out = g_process.getOutputStream();
					g_dataOut = new DataOutputStream(g_out);
					g_dataOut.writeBytes(s);
				}
				g_dataOut.flush();
			}  
		}  
	  public static void g_execLineShell(String cmd) throws IOException  {
		  g_execBatchShell(new String[]{cmd});
	  }  
	 /**
	  * Passes cmd as one argument to su -c, so nothing is written to stdin and su ends on its own;
	  * returns stdout's non-blank lines then stderr's, or whatever was gathered before an
	  * exception, which is only printed, and the empty string if su cannot start.
	  */
	 public static String execShellStr(String cmd){
		    String[] cmdStrings = new String[] {  
		    	    "/system/bin/su",  
		    	    "-c",  
		    	    cmd  
		    	};  
  
		    String line = "";    
    	    String retString = "";
		    try{
		    final Process p = Runtime.getRuntime().exec(cmdStrings);	    
		    BufferedReader stdout = new BufferedReader(  
		            new InputStreamReader(p.getInputStream()),10240);    
		    BufferedReader stderr = new BufferedReader(    
		            new InputStreamReader(p.getErrorStream()),10240);  
		    StringBuffer errLines = new StringBuffer();
		    Thread errReader = readLines(stderr, errLines);
		    while (   (line = stdout.readLine())  != null   ) { 
		    	 if(!"".equals(line.trim())){
		    		retString+=(line+LINEBREAK);
		    	 }
		    }  
		    // Joining before appending ensures errLines holds every stderr line; the StringBuffer
		    // is the only state shared with the reader thread.
		    errReader.join();
		    retString += errLines;
		    stdout.close();
		    stderr.close();
		    p.destroy();
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		   
		    return retString;
		  }

}
