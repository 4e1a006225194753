/*
 * Background worker that handles each FTP account in the intent's "Config" list. For each one it
 * connects, logs in, changes to the configured folder, and downloads that restaurant's 4femobile
 * text file and its 4FEReport XML files to external storage. onHandleIntent records a four-slot
 * status array per account. Fine_esecuzione then logs any failed step through Report and
 * broadcasts a per-restaurant success flag. download_files_xml raises the cancellation flag from
 * TabHost.getServiceSignal(), and the per-account loop then stops; one FTPClient is reused for
 * every account.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class Services extends IntentService
{
  /**
   * Set per intent and read by index in Fine_esecuzione and prepara_report, in the same order as
   * the result list.
   */
  ArrayList<Multi_Login> config;
  /**
   * controllo_cancellazione is set false only by the constructor. Once download_files_xml raises
   * it, any later intent handled by the same instance skips all work.
   */
  boolean controllo_cancellazione = false,in_esecuzione=false;
  /**
   * Timestamp pattern for log lines, with milliseconds and time-zone offset.
   */
  SimpleDateFormat outFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSSZ");
    
  /**
   * Index of the download slot; it is a field because Fine_esecuzione reads it too.
   */
  int intERR_DOWNLOAD = 3;
  
  
  public Services() 
   {
      super("Services");
      
      controllo_cancellazione = false;
   }

  @Override
  protected void onHandleIntent(Intent workIntent) 
   {
    int intERR_CONNECT = 0;
    int intERR_LOGIN = 1;
    int intERR_DIRECTORY = 2;
	in_esecuzione = true;
    if(!controllo_cancellazione)
      {
   	   FTPClient ftp = new FTPClient();
           config = (ArrayList<Multi_Login>) workIntent.getSerializableExtra("Config");
           ArrayList<int[]> risultato = new ArrayList<int[]>();
           
           for(int r=0;r<config.size();r++)
           {
        	   // Every slot starts at 1 (failed) and is cleared as its step succeeds, so a step
        	   // never reached keeps its failure; a connect exception leaves {1,1,1,1}.
        	   int[] errore = {1,1,1,1};
        	  
        	       // Checked before each account, so after a cancel the remaining accounts are not
        	       // contacted and get no result entry.
        	       if(controllo_cancellazione)
				        break;
 
				    try 
				    {  
				    	// Timeout in milliseconds.
				    	ftp.setConnectTimeout(2000);
				    	ftp.connect(InetAddress.getByName(config.get(r).getServer()),Integer.parseInt(config.get(r).getPort()));
				    	
				        // The socket can connect while the server refuses the session, so only a
				        // positive-completion greeting counts as connected.
				        if (FTPReply.isPositiveCompletion(ftp.getReplyCode()))
				        {
				                errore[intERR_CONNECT] = 0;
						  	            if(ftp.login(config.get(r).getUsername(), config.get(r).getPassword()))
						  	            {
						  	               errore[intERR_LOGIN] = 0;
						  	   		       ftp.enterLocalPassiveMode();

										   // A configured directory of "/" is accepted without
										   // calling changeWorkingDirectory.
										   if(config.get(r).getDirectory().compareTo("/")== 0)
									                {
											         errore[intERR_DIRECTORY] = 0;								
										        }
										        else if (ftp.changeWorkingDirectory(config.get(r).getDirectory())) 
										        	    {
										            	   errore[intERR_DIRECTORY] = 0;								
										                }                     
										        
										        if(errore[intERR_DIRECTORY] == 0)
												    {
										        	 // Only the 4femobile text file decides the download
										        	 // slot. The XML files are fetched afterwards
										        	 // whatever that result, and their outcome is not
										        	 // recorded.
										        	 if(download_file_restaurant(ftp, config.get(r)))
										        		 errore[intERR_DOWNLOAD] = 0;
														download_files_xml(ftp,config.get(r),ftp.listNames());
												    }
										        
																		    			
										        ftp.logout();
										        ftp.disconnect();
						  	            } 
				        } 
				    } catch (IOException e) 
				    	{
				        	 e.printStackTrace();
				        }
				        finally 
						  {
						    	try 
						    	{
							    	// Runs after every account, including failed ones, so the
							    	// shared client is disconnected before it connects to the next
							    	// server.
							    	if(ftp.isConnected()) 
							    		ftp.disconnect();  
						    	} catch( IOException e) 
						    		{
							               e.printStackTrace();
						    		}
						  }
				    
			 // Added for every account reached, which keeps risultato index-aligned with config.
			 risultato.add(errore);
           }
         // Also runs after a cancel, with results only for the accounts processed so far.
         Fine_esecuzione(risultato);
      }
   }
   
  /**
   * For each account, appends a report line when any slot is 1 and broadcasts success based only
   * on the download slot. It then clears in_esecuzione.
   */
  protected void Fine_esecuzione(ArrayList<int[]> errori)
  {   
	 Report rp = new Report();
	 for(int int_numero_configurazione=0;int_numero_configurazione<errori.size();int_numero_configurazione++)
	 {
	   if(controllo_errori(errori.get(int_numero_configurazione)))
	    	{
			   String report = prepara_report(errori.get(int_numero_configurazione),int_numero_configurazione);
			   rp.write_report_append(report);
	    	}
	    
	    if(errori.get(int_numero_configurazione)[intERR_DOWNLOAD] == 0)
   		  sendMessage(true,config.get(int_numero_configurazione).getRistorante()); 
   	    else
   		  sendMessage(false,config.get(int_numero_configurazione).getRistorante());
	 }
     
	   in_esecuzione = false;
  }
      
  private String prepara_report(int[] int_ristorante,int int_num_ristorante)
  {
		Date currentDate = new Date();			 
		String str_errore="";
		
	    // Reports only the first failed step: with {0,0,1,1} the loop reaches index 2, builds the
	    // "#03" change-directory line and the break stops it. Returns an empty string when no slot
	    // is 1, which Fine_esecuzione avoids by checking controllo_errori first.
	    for(int t=0;t<int_ristorante.length;t++)
		{
		   if(int_ristorante[t]==1)
		   {
			 switch(t) {
								  
				 case 0 : str_errore = "#01: "+outFormat.format(currentDate)+" Class: Services  Description: Connection Failed" + " Restaurant: "+config.get(int_num_ristorante).getRistorante();
				 		  break;
				 case 1 : str_errore = "#02: "+outFormat.format(currentDate)+" Class: Services  Description: Login Failed" + " Restaurant: "+config.get(int_num_ristorante).getRistorante();
			     		  break;
				 case 2 : str_errore = "#03: "+outFormat.format(currentDate)+" Class: Services  Description: Change Directory Failed" + " Restaurant: "+config.get(int_num_ristorante).getRistorante();
			     		  break;
				 case 3 : str_errore = "#04: "+outFormat.format(currentDate)+" Class: Services  Description: Download Restaurant Failed" + " Restaurant: "+config.get(int_num_ristorante).getRistorante();
					      break;
			  }
	          break;
		    }
		}		
 
		return str_errore;	  
  }
      
   /**
    * True when any slot is 1.
    */
   private boolean controllo_errori(int[] int_errori)
   {
	   for(int int_num_errore=0;int_num_errore<int_errori.length;int_num_errore++)
			  {
		       if(int_errori[int_num_errore] == 1)
		    	    return true;
			  }	  

	    return false;
   }
   
   /**
    * Fetches one restaurant's 4FEReport XML files into <restaurant folder>/<year>/ under the path
    * from op.CreateDirectoryXML_nome_ristorante. A file is fetched only when op.ExistXmlMod
    * returns false for that folder and name.
    */
   private void download_files_xml(FTPClient ftp,Multi_Login ristorante,String[] file_ftp)
   {
	    boolean dir_ristorante = true;
	    boolean dir_anno = true;
	    
	   try {
	       OperazioniFile op = new OperazioniFile();     
	       // A failed listing (null) counts as an empty one.
	       if(file_ftp == null)
	    	   file_ftp = new String[0];
	      
	       // Walks the listing from last to first, polling the cancellation signal before each
	       // name and returning once it is raised.
	       for(int a=file_ftp.length-1;a!=-1;a--)
			 {
			    if(TabHost.getServiceSignal())
			        controllo_cancellazione = true;
			        
			    if(controllo_cancellazione)
		                 return;

			    if(file_ftp[a].startsWith("4FEReport_") && file_ftp[a].length() >= 33)
				    {	
				       // This needs names of at least 33 characters, and shorter ones are skipped.
				       // The year is characters 10 to 13, and the restaurant name runs from index
				       // 29 up to the last 4 characters.
				       String nome_ristorante_letto_da_ftp = file_ftp[a].substring(29,file_ftp[a].length()-4);
					   String anno_ristorante_letto_da_ftp = file_ftp[a].toLowerCase().substring(10,14);
						 

						// Case-insensitive match, so a restaurant "Roma" matches a read name
						// "ROMA".
						if(ristorante.getRistorante().toLowerCase().compareTo(nome_ristorante_letto_da_ftp.toLowerCase())==0) 
						{
							   String directoryXmlNomeRistorante = op.CreateDirectoryXML_nome_ristorante(nome_ristorante_letto_da_ftp);	
							   File cartella_ristorante = new File(directoryXmlNomeRistorante);
							   // Both the year and the file name must resolve to a direct child of
							   // their parent folder. A name holding a path separator or ".."
							   // fails this check and the file is skipped.
							   if(!isDirectChild(cartella_ristorante, anno_ristorante_letto_da_ftp)
									   || !isDirectChild(new File(cartella_ristorante, anno_ristorante_letto_da_ftp), file_ftp[a]))
								   continue;
							   // The flags start true and change only when mkdir is attempted, so
							   // folders that already exist count as ready.
							   if(!cartella_ristorante.exists())
	   				             {
	               	              dir_ristorante = cartella_ristorante.mkdir();
	               	              if(dir_ristorante)
	               	              {
	               	                String directoryXmlAnno = directoryXmlNomeRistorante+"/"+anno_ristorante_letto_da_ftp;
	               	                File cartella_anno_ristorante = new File(directoryXmlAnno);
               	                   dir_anno = cartella_anno_ristorante.mkdir();
	               	              }
					             }
							   
							   // Covers a restaurant folder that already existed without its year
							   // folder.
							   File cartella_anno_ristorante = new File(directoryXmlNomeRistorante+"/"+anno_ristorante_letto_da_ftp);
							   if(!cartella_anno_ristorante.exists())
	               	            dir_anno =   cartella_anno_ristorante.mkdir();
							   							   
							   if( dir_ristorante && dir_anno)
							   {
								   if(!op.ExistXmlMod(cartella_anno_ristorante.getPath(), file_ftp[a]))
								   {
									   OutputStream output = new BufferedOutputStream(new FileOutputStream(directoryXmlNomeRistorante+"/"+anno_ristorante_letto_da_ftp+"/"+file_ftp[a]));
									   boolean scaricato = false;
									   // The stream is closed on every path, and a failed transfer
									   // leaves no partial file, so the next run fetches it again.
									   try
									   {
										   scaricato = ftp.retrieveFile(file_ftp[a], output);
										   output.flush();
									   }
									   finally
									   {
									       output.close();
									       if(!scaricato)
									    	   new File(cartella_anno_ristorante, file_ftp[a]).delete();
									   }
								  }
							   }
						}
				    }				
			   }  	
		   }catch(FileNotFoundException e1){
				e1.printStackTrace();
			}catch (IOException e1) {
				e1.printStackTrace();
			}
   }
   
   /**
    * Compares canonical paths, so ".", ".." and separators inside name are resolved before
    * checking that the result's parent is dir itself.
    */
   private static boolean isDirectChild(File dir, String name) throws IOException
   {
	   File parent = new File(dir, name).getCanonicalFile().getParentFile();
	   return parent != null && parent.equals(dir.getCanonicalFile());
   }
   
   private void sendMessage(boolean esito,String ristorante) 
   {
	Log.d("sender", "Broadcasting FTP message");
	// Local broadcast on action "ControlloFtp" to receivers in this app; Controllo_x is always 0.
	Intent intent = new Intent("ControlloFtp");
	intent.putExtra("Controllo_x",0);
	intent.putExtra("Ristorante",ristorante);
	intent.putExtra("Controllo",esito);
	LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }
   
   /**
    * Downloads 4femobile_<restaurant>.txt for one account. When a local copy already exists, the
    * transfer goes into a "2.txt" temporary that replaces the old file only after a successful
    * retrieve; otherwise it writes straight to the final name. Returns true only after a retrieve
    * succeeds.
    */
   private boolean download_file_restaurant(FTPClient ftp,Multi_Login ristorante)
   {      
	  boolean controllo_file = false,esito_download = false;
	  OutputStream output = null;
	    
	   try {
                   File file_output = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +".txt");
            	 	if(file_output.isFile() && file_output.exists())
            	 	{
			       	       output =new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +"2.txt"));
			       	       controllo_file = true;
            	 	}
            	 	else
            	 	{
            	 		controllo_file = false; 	 			
            	 		output =new BufferedOutputStream(new FileOutputStream(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +".txt"));
			       	 		
            	 	}
	       	 
	       	 
	    	 	String[] nomifileftp= ftp.listNames();
	    	 	// A failed listing (null) counts as an empty one.
	    	 	if(nomifileftp == null)
	    	 		nomifileftp = new String[0];
	    	 	
	    	 		for(int t=0;t<nomifileftp.length;t++)
	    	 		 {
	    	                       if(nomifileftp[t].startsWith("4femobile_"))
	    	                       {
	    	            	            // Strips the 10-character prefix and the last four
	    	            	            // characters, so "4femobile_Roma.txt" gives "roma".
	    	            	            String nome_file_4femobile= nomifileftp[t].substring(10, (nomifileftp[t].length()-4)).toLowerCase();
	    	            	            
	    	                            if(nome_file_4femobile.compareTo(ristorante.getRistorante().toLowerCase()) == 0)
	    	                            {
	    	                            	   
	    	    	        		    	  // The remote path is the configured directory string
	    	    	        		    	  // followed directly by the file name.
	    	    	        		    	  if(ftp.retrieveFile(ristorante.getDirectory() + nomifileftp[t], output))
	    	    	        		          {
	    	    	        		    		 if(controllo_file)
	    	    	        		    		 {  
	    	    	        		    			 File new_file = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +"2.txt");	    	    	        		    			 	    	    	        		    			 
	    	    	        		    			 // The old copy is removed first so the temporary
	    	    	        		    			 // file can take its name.
	    	    	        		    			 file_output.delete();
                                                                                                 
	    	    	        		    			 new_file.renameTo(file_output);
	    	    	        		    		 }
	    	    	        		    		   
	    	    	     	                       output.flush();
	    	    	     	                       output.close();  	 
                                                                               
                                                                               esito_download = true;
	    	                                } 
	    	                                else
	    	                                {	    	    	                                	
	    	                                	if(controllo_file)
	    	                                	{
	    	                                		File download_errato = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +"2.txt");	
                                                                 download_errato.delete();  
                                                                            
	    	                                	}
	    	                                	else
	    	                                	{
	    	                                		File download_errato = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +".txt");	
	    	                                		download_errato.delete();    
 
	    	                                	}
	    	                                    
	    	                                    output.flush();
	    	                                    output.close();
	    	                                }
                                                             
	    	                              // Stops scanning the listing once a cancel has been
	    	                              // raised.
	    	                              if(controllo_cancellazione)
		    	                              return esito_download;

						  	}
		    	            
	    	          }
               }           
	  }catch (FileNotFoundException e1) 
      {
			   e1.printStackTrace();
      }
      catch (IOException e1) 
      {
			e1.printStackTrace();
	  }
      finally
      {
    	  // A download that did not succeed leaves no open stream and no stray local file: the
    	  // temporary one when an old copy exists, else the new empty one.
    	  if(output != null && !esito_download)
    	  {
    		  try
    		  {
    			  output.close();
    		  } catch (IOException e1)
    		  {
    			  e1.printStackTrace();
    		  }
    		  new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView/4femobile_"+ ristorante.getRistorante().toLowerCase() +(controllo_file ? "2.txt" : ".txt")).delete();
    	  }
      }
      
	   return esito_download;
   }
   
        

}
