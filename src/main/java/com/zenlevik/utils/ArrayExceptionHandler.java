/*
 * Collects crash and diagnostic logs in the app's external files Log directory and offers them for
 * sending. initialize builds the single instance and captures the default uncaught-exception
 * handler present at that moment. uncaughtException writes the stack trace to crash.log and then
 * passes the exception to that captured handler. appendLog buffers custom text that is flushed to
 * custom.log. createLog dumps logcat to array.log, flushes the buffer and zips the existing logs
 * into arraylog.zip, which SendCrashErrorMail attaches to a chooser intent. Each file step is
 * skipped when getLogDir returns null.
 */
package com.zenlevik.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.zenlevik.appstore.hualong.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

public class ArrayExceptionHandler implements Thread.UncaughtExceptionHandler{
	private final String Tag = "ArrayExceptionHandler"; 
	private static final String ArrayLog="array.log";
	private static final String CrashLog="crash.log";
	private static final String CustomLog="custom.log";
	private static final String ZipLog="arraylog.zip";
	private Thread.UncaughtExceptionHandler defaultUEH;	 
	private Context mContext;
	/**
	 * Stays null until initialize runs, and each initialize call replaces it.
	 */
	private static ArrayExceptionHandler gInstance = null;
	/**
	 * Holds appendLog text until it is saved; appendLog and saveCustomLog both lock on this
	 * instance.
	 */
	private StringBuilder mStrBuilder=new StringBuilder();
	private ArrayExceptionHandler(Context c){
		defaultUEH=Thread.getDefaultUncaughtExceptionHandler();
		mContext=c;
	}
	public static void initialize(Context c){
		gInstance = new ArrayExceptionHandler(c);
	}
	
	public static ArrayExceptionHandler getInstance(){
		return gInstance;
	}
	

	 public void uncaughtException(Thread t,Throwable e){
		 Log.e(Tag, "uncaughtException");
		 PackageInfo pinfo=null;
		 try{
			 // The version name is only logged, so a failed lookup is tolerated.
			 pinfo =mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		 } catch (PackageManager.NameNotFoundException e1) {
			Log.i(Tag, "Cannot found version name.");
		 }
		 if ( pinfo != null)
			 Log.e(Tag, "uncaughtException "+pinfo.versionName);
		 
		 e.printStackTrace();
		 // The trace is written before forwarding, so the platform's usual crash handling still
		 // runs afterwards.
		 writeExceptionToFile(e,CrashLog);
		 defaultUEH.uncaughtException(t, e);	 
	 }
	 
	 private File getLogDir(){
			
			File logdir=null;
			// Returns null when external storage is not mounted or the directory cannot be
			// resolved, and every caller treats null as "skip".
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
				logdir= mContext.getExternalFilesDir("/Log/");
				if(logdir==null) return null;
				// A plain file at the directory path is deleted so that mkdirs can create the
				// directory.
				if(!logdir.isDirectory()){
					logdir.delete();
					Log.i(Tag, "log delete file that has same name of log directory!");
				}
				if(logdir !=null && !logdir.exists()) logdir.mkdirs();
			}  
			return logdir;
	}
	

	 @SuppressWarnings("resource")
	private String writeLogcatToFile(String LogName){
			String logfile = null;
			Process logcat;
			try {
				File logdir = getLogDir();
				if(logdir==null) return "";
				if(!logdir.exists()) logdir.mkdir();
				logfile=logdir.getAbsolutePath()+File.separatorChar+LogName;
				// logcat -d dumps the current buffer and exits, and -f sends the dump to the file.
				// The process's error output is then appended after a header line.
				String cmd="logcat -d -f "+logfile;
				logcat=Runtime.getRuntime().exec(cmd);
				FileOutputStream fileout = new FileOutputStream(logfile,true); 
				BufferedReader in=new BufferedReader(new InputStreamReader(logcat.getErrorStream()));
				
				try {
					// append any error output of the logcat process to the log file
					fileout.write("\r\nExecute Logcat error".getBytes());
					String line = null;
					while((line=in.readLine())!=null){
						fileout.write("\r\n".getBytes());
						fileout.write(line.getBytes());
					}
					fileout.flush();
				} finally {
					if(in !=null) in.close();
					if(fileout !=null) fileout.close();
				}
				
			}catch (IOException e) {
				e.printStackTrace();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			return logfile;
	 }
	 
	 private void writeExceptionToFile(Throwable e,String LogName){
			File logdir = getLogDir();
			if( logdir != null){
				try {
					String logfile=logdir.getAbsolutePath()+File.separatorChar+LogName;
					// This PrintStream constructor truncates the file, so crash.log holds only the
					// latest trace.
					PrintStream out = new PrintStream(logfile);
					e.printStackTrace(out);
					out.close();
				} catch (FileNotFoundException e1) {
					Log.e(Tag,e1.getMessage()+"");
				}
				
			}
	 }
	 
	 private File getLogFilePath(String LogName){
		 File file=null;
		 File dir=getLogDir();
		 if(dir !=null){
			 // Returns null for a file that does not exist, so later steps handle only the logs
			 // present.
			 File f=new File( dir.getAbsolutePath()+"/"+LogName);
			 if(f.exists()) file = f;
		 }
		 return file;
	 }
		
	 public void SendCrashErrorMail(Context c){
			final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
			// The subject is the localized prefix followed by the version name, or the prefix
			// alone if the lookup failed.
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getString(R.string.mail_log_subject)+getVersionName());
				ArrayList<Uri> uris = new ArrayList<Uri>();
				File zipfile = getLogFilePath(ZipLog);
				// The attachment list stays empty when no zip exists.
				if(zipfile !=null) uris.add(Uri.fromFile(zipfile));
				sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			sendIntent.setType("text/plain");
			c.startActivity(Intent.createChooser(sendIntent,c.getString(R.string.sendmail)));
		}
	 public void createLog(){
		 // Order matters: logcat and the buffered text are written first so the zip holds their
		 // newest content.
		 writeLogcatToFile(ArrayLog);
		 saveCustomLog();
		 CompressLog();
	 }
	 private void CompressLog(){
		 // Slots are fixed as array, crash, custom, and a missing file leaves its slot null.
		 String[] logpaths = new String[3];
		 File alog = getLogFilePath(ArrayLog);
		 if(alog != null )logpaths[0]=alog.getAbsolutePath();
		 File clog = getLogFilePath(CrashLog);
		 if(clog != null )logpaths[1]=clog.getAbsolutePath();
		 File cslog = getLogFilePath(CustomLog);
		 if(cslog != null )logpaths[2]=cslog.getAbsolutePath();
		 
		 FileOutputStream zipfile = getZipFileOutputStream();
		 if(zipfile ==null){
			 Log.e(Tag,"Failed to compress log file");
			 return;
		 }else{
			 new CompressZip(logpaths,zipfile).zip();
		 }
		 
	 }
	 
	 @SuppressLint("WorldReadableFiles")
	private FileOutputStream getZipFileOutputStream(){
		 FileOutputStream zipfile =null;
		 File logdir = getLogDir();
			if(logdir==null) return null;
			File f=new File( logdir.getAbsolutePath()+"/"+ZipLog);
			try {
				// Opening truncates any earlier zip. On failure null is returned, and CompressLog
				// logs the error and stops.
				zipfile= new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			return zipfile;
	}
	 private String getVersionName(){
		 PackageInfo pinfo=null;
		 String ver = "";
		 try{
			 pinfo =mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
		 	 // Falls back to the empty default when the package lookup fails.
		 	 ver = pinfo.versionName;
		 } catch (PackageManager.NameNotFoundException e1) {
			 Log.i(Tag, "Cannot found version name.");
			 e1.printStackTrace();
		 }
		 return ver;
	 }


	 /**
	  * Cap of 204800 characters on the buffered text.
	  */
	 private static final int MAX_CACHE_SIZE=200*1024;
	 public synchronized void appendLog(String log) {
		 mStrBuilder.append("\r\n" + log);
		 
		 // With the cap at 204800, an append that brings the buffer to 204900 triggers a save. If
		 // the save cannot run, the next check deletes the first 100 characters.
		 if(mStrBuilder.length()>MAX_CACHE_SIZE) saveCustomLog();
		 // When the save fails (no log directory), only the newest text up to the cap is kept.
		 if(mStrBuilder.length()>MAX_CACHE_SIZE) mStrBuilder.delete(0, mStrBuilder.length()-MAX_CACHE_SIZE);
		 
	 }
	 /**
	  * Also called by createLog, and it shares the instance lock with appendLog.
	  */
	 private synchronized void saveCustomLog(){
		 try 
		 {
	            File file = getLogDir();
	            // Without a log directory the buffer is left untouched.
	            if ( file == null ) return;
	            if ( !file.exists() )
	            	file.mkdir();
	            String filename=file.getAbsolutePath()+File.separatorChar+CustomLog;
	            file = new File(filename);
	            
	            if ( !file.exists() )
	            	file.createNewFile();
	            // The buffer is appended to custom.log, so text flushed by earlier saves stays.
	            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file, true));
	            try {
	            	bufferedWriter.append(mStrBuilder.toString());
				}finally {
					if(bufferedWriter != null) bufferedWriter.close();
				}
	       		// The buffer is cleared only after a successful write. After an exception the text
	       		// is kept (up to the cap) and written on the next save.
	       		mStrBuilder.setLength(0);
	       		
	       		
		 }catch (IOException e) {
	        e.printStackTrace();
		 }catch (Exception e) {
	        e.printStackTrace();
		 }
	}
	
}
