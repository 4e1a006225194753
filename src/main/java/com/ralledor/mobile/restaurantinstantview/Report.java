/*
 * Keeps a log at RestaurantInstantView/report.txt on external storage and caps its size.
 * write_report_append creates the folder if needed, appends a record plus a separator line, and
 * then checks the size. When the file is over the limit it calls rewrite_new_file_report, which
 * copies the last 100 lines into report2.txt and swaps that file in for report.txt. Both paths are
 * static and shared by all instances.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Report 
{
	 static File report = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/report.txt");
	 static String directory_applicazione = Environment.getExternalStorageDirectory()+"/RestaurantInstantView";
	 
	 // keeps only the last 100 lines of the report file
	 public boolean rewrite_new_file_report()
	  {
		  try {
			  File report2 = new File(directory_applicazione+"/report2.txt");
			  report2.createNewFile();
			  BufferedWriter out = new BufferedWriter(new FileWriter(report2, false));
			  int num_righe=0,i=0;
			  boolean result = false;
			  String line=null;
			  
			  BufferedReader in = new BufferedReader(new FileReader(report));
			  while( in.readLine() != null ) num_righe++;
			  in.close();
			  
			  BufferedReader in1 = new BufferedReader(new FileReader(report));
			 
			  line = in1.readLine();
			  while (line != null )
			  {
				  // Skips the first num_righe-100 lines: with 150 lines, i from 0 to 49 are
				  // skipped and 100 are written. With 100 lines or fewer the bound is negative and
				  // every line is copied.
				  if(i <= num_righe-101)
				  {
				     line = in1.readLine();		  
				     i++;
				  }
				  else
				  {
					  out.write(line+"\n");
					 	i++;
					 	line = in1.readLine();
				  }
			  }
			  in1.close();
			  out.flush();
			  out.close();
					
			  report.setWritable(true);
			  
			  // The old file must be gone before renameTo. If delete or rename fails the method
			  // returns false and report2.txt is left in place.
			  if(report.delete())
			  {
				  report2.setWritable(true);
				  if(report2.renameTo(report))
				  {
					   report.setReadOnly();
					   result = true;
				  }
			  }  
			  return result;
		} 
		 catch (IOException e) { 
				e.printStackTrace();
				return false;
			} 
	  }
	 
	 public static boolean control_size_report_file()
	  {
		 // The limit is 3145728 bytes, which is 3 × 1024 × 1024.
		 return report.length() > 3145728;
	  }
	 
	 public boolean write_report_append(String record)
	  {
		  try 
		  {
			  File dir_restaurant_instant_view = new File(directory_applicazione);
			  if(!dir_restaurant_instant_view.exists() || !dir_restaurant_instant_view.isDirectory())
			  {
				  dir_restaurant_instant_view.mkdir();				  
			  }
			  // A trim leaves the file read-only, so it is made writable before each append.
			  report.setWritable(true);
			  BufferedWriter bw = new BufferedWriter(new FileWriter(report,true));
			  	
				bw.write(record+"\n");
				bw.write("-------------------------\n");
				bw.flush();
				bw.close();
		  
				// The trim result is ignored, so true is returned once the append itself
				// succeeded.
				if(control_size_report_file())
					{
					  rewrite_new_file_report();
					}
		  }catch (IOException e) {
		  		e.printStackTrace();
		  		return false;
		  	}
		  	return true;
	  }
}
