/*
 * Keeps two kinds of data under the RestaurantInstantView folder on external storage: config.txt,
 * with one pipe-separated line of six login fields per restaurant, and z-report XML files stored
 * as <restaurant>/<year>/4FEReport_<date>_<zreport>_<pos>_<restaurant>.xml. Row deletes and edits
 * rewrite the whole config: kept lines go to temp.txt, config.txt is deleted and temp.txt is
 * renamed over it. Report names are built by CreateNameXml and CreatePathXML and parsed back by
 * fixed character offsets in Read_xml_files_Mod, so both sides depend on the same field widths.
 * comparatorxml orders reports newest first, and Read_actual_xml_file takes the head of that
 * order.
 */
package com.ralledor.mobile.restaurantinstantview;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OperazioniFile {

	/**
	 * Resolved once at class load from the external storage root; config.txt, temp.txt and every
	 * restaurant folder sit under this path.
	 */
	static String directory_applicazione = Environment.getExternalStorageDirectory()+"/RestaurantInstantView";
	static File config = new File(directory_applicazione+"/config.txt");
	static File directory_app = new File(directory_applicazione);
	/**
	 * Names the same folder as directory_app; ExistRestaurantFile lists it to look for 4femobile_
	 * files.
	 */
	static File XMLFILE = new File(Environment.getExternalStorageDirectory()+"/RestaurantInstantView");
	
	
	
	//Ordina per data e chiusura decrescenti, a parita' per pos crescente
	
	 Comparator<Element_list_zreport> comparatorxml = new Comparator<Element_list_zreport>() {
			@Override
			public int compare(Element_list_zreport object1,
					Element_list_zreport object2) {
				// Dates, z-report numbers and pos are compared as strings, so the order is
				// lexicographic and relies on fixed-width, zero-padded values such as those cut
				// from file names. A larger date returns -1 and goes first. On equal dates a
				// larger z-report goes first, and on equal z-reports the smaller pos goes first;
				// identical triples give 0. Example: on the same date z-report "0012" precedes
				// "0005", and with equal z-reports pos "01" precedes "03".
				int indice_comparazione = 1;
				if(object1.getData().compareTo(object2.getData())>=0)
				{
					if(object1.getData().compareTo(object2.getData())>0)
						indice_comparazione = -1;
					else if(object1.getZReport().compareTo(object2.getZReport())>=0)
					{
						if(object1.getZReport().compareTo(object2.getZReport())>0)
							indice_comparazione = -1;
						else if(object1.getPos().compareTo(object2.getPos())<=0)
						{
							if(object1.getPos().compareTo(object2.getPos())<0)
								indice_comparazione = -1;
							else
								indice_comparazione = 0;
						}
					}
				}
				else
					indice_comparazione = 1;
				return indice_comparazione;

			}
		};
	

	/**
	 * Returns an empty list when config.txt is missing or empty; otherwise it builds one
	 * Multi_Login per line, with the id left at 0. A line that yields fewer than six fields throws
	 * ArrayIndexOutOfBoundsException, which the IOException handler does not catch. This includes
	 * a line whose last field is empty, because split drops trailing empty strings.
	 */
	public ArrayList<Multi_Login> Leggi_tutte_le_configurazioni_ristoranti()
	{
		ArrayList<Multi_Login> dati = new ArrayList<Multi_Login>();
		try {
			
			if(config.exists() && config.length()!=0)
			{
				
				BufferedReader bre = new BufferedReader(new FileReader(config));
				String linea = bre.readLine();
				
				while(linea!=null)
				{
					
					
					// The regex escape \x7C matches a literal pipe, which split would otherwise
					// read as alternation.
					String []record = linea.split("\\x7C");
					
					Multi_Login riga = new Multi_Login();
					
					riga.setUsername(record[0]);
					riga.setPassword(record[1]);
					riga.setServer(record[2]);
					riga.setPort(record[3]);
					riga.setRistorante(record[4]);
					riga.setDirectory(record[5]);
							
					dati.add(riga);
					
					linea = bre.readLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dati;
	}
	
	/**
	 * Compares every file name in the application folder, ignoring case, with 4femobile_<name>.txt
	 * and stops at the first match.
	 */
	public boolean ExistRestaurantFile(String nome_ristorante)
	{
		boolean ritorno = false;
		String []nomi_file = XMLFILE.list();
		
		for(int y = 0;y<nomi_file.length;y++)
		{
			if(nomi_file[y].toLowerCase().compareTo("4femobile_"+nome_ristorante.toLowerCase()+".txt")==0)
			{
				ritorno = true;
				break;
			}
				
		}
		return ritorno;
	}

	/**
	 * Empties each year folder of the restaurant, removes the year folders that end up empty, then
	 * removes the restaurant folder if nothing is left in it. Returns true only when that last
	 * delete succeeds, so false also covers a missing restaurant folder or one that still holds
	 * entries. A subfolder inside a year folder is not removed, so that year folder and the
	 * restaurant folder stay.
	 */
	public Boolean Delete_xml_file_if_exist_Mod(String nome_ristorante)
	{
		boolean delete_ristorante = false;
		//path_directory_xml
		String directory_xml_nome_ristorante = CreateDirectoryXML_nome_ristorante(nome_ristorante);
		File dir_ristorante = new File(directory_xml_nome_ristorante);
		if(dir_ristorante.exists() && dir_ristorante.isDirectory())
		{
			String []lista_dir_anni = dir_ristorante.list();
			
			for(int indice_anni = 0;indice_anni<lista_dir_anni.length;indice_anni++)
			{
				File dir_anni = new File(directory_xml_nome_ristorante+"/"+lista_dir_anni[indice_anni]);
				if(dir_anni.exists() && dir_anni.isDirectory())
				{
					String []lista_file_xml = dir_anni.list();
					for(int indice_file = 0;indice_file<lista_file_xml.length;indice_file++)
					{
						File xml = new File(directory_xml_nome_ristorante+"/"+lista_dir_anni[indice_anni]+
								"/"+lista_file_xml[indice_file]);
						if(xml.exists() && xml.isFile())
						{
							// Grants write permission to all users (ownerOnly false) before
							// deleting.
							xml.setWritable(true,false);
							xml.delete();
						}
					}
					File directory_anni = new File(directory_xml_nome_ristorante+"/"+lista_dir_anni[indice_anni]);
					if(directory_anni.list().length==0)
					{
						directory_anni.setWritable(true,false);
						directory_anni.delete();
					}	
				}
				}
				// Same path as directory_xml_nome_ristorante, rebuilt from the storage root.
				File directory_ristorante = new File(Environment.getExternalStorageDirectory()+
						"/RestaurantInstantView/"+nome_ristorante);
				if(directory_ristorante.list().length==0)
				{
					directory_ristorante.setWritable(true,false);
					delete_ristorante= directory_ristorante.delete();
				}
				
		}
		return delete_ristorante;
	}
	
	/**
	 * Unlike the overload below, this name carries no z-report or pos fields; slashes in the date
	 * become underscores.
	 */
	public String CreateNameXml(String nome_ristorante,String data_chiusura_pos)
	{
		return "4FEReport_"+data_chiusura_pos.replace("/","_")+"_"+nome_ristorante+".xml";
	}
	
	/**
	 * Slashes become underscores so the date can sit in a file name, and Read_xml_files_Mod
	 * reverses this. Example: date yyyy/MM/dd, z-report 0012, pos 03 and restaurant Roma give
	 * 4FEReport_yyyy_MM_dd_0012_03_Roma.xml.
	 */
	public String CreateNameXml(Element_list_zreport zreport)
	{
		return "4FEReport_"+zreport.getData().replace("/","_")+"_"+zreport.getZReport()+
				"_"+zreport.getPos()+"_"+zreport.getNomeRistorante()+".xml";
	}
	
	/**
	 * The year folder is the first four characters of the date, so the date must start with a
	 * four-digit year.
	 */
	public String CreateDirectoryXML(Element_list_zreport zreport)
	{
		return directory_applicazione+"/"+zreport.getNomeRistorante()+"/"+zreport.getData().substring(0,4).replace("/","_");
	}
	
	public String CreateDirectoryXML_nome_ristorante(String nome_ristoranti)
	{
		return directory_applicazione+"/"+nome_ristoranti;
	}
	
	public String CreatePathXML(Element_list_zreport zreport)
	{
		return CreateDirectoryXML(zreport)+"/"+CreateNameXml(zreport);
	}
	
	/**
	 * Returns true when the directory at path has an entry whose name equals nome_ristorante,
	 * ignoring case; a missing path or a plain file gives false.
	 */
	public boolean ExistXmlMod(String path,String nome_ristorante)
	{
		File directoryXml = new File(path);
		if(directoryXml.exists() && directoryXml.isDirectory())
		{
			String []lista = new File(path).list();
			if(lista!=null)
			{
				for(int indice=0;indice<lista.length;indice++)
					if(lista[indice].toLowerCase().compareTo(nome_ristorante.toLowerCase())==0)
						return true;
			}
		}
		return false;
	}
	
	/**
	 * Offset 29 skips 4FEReport_, the ten-character date, the four-character z-report, the
	 * two-character pos and their underscores; the last four characters, .xml, are dropped.
	 */
	public String ExtractNomeRistorante_NomeFileXml(String nome_xml)
	{
		return nome_xml.substring(29,nome_xml.length()-4);
	}
	
	/**
	 * Walks each year folder under the restaurant folder and turns every 4FEReport_*.xml whose
	 * embedded name matches nome_ristorante, ignoring case, into an Element_list_zreport. Returns
	 * an empty list when the folder is missing, is a file or is empty. With validateXML the full
	 * path goes to Parser.validateXMLSchema and the result is stored with setValido; otherwise
	 * this method does not set that value.
	 */
	public ArrayList<Element_list_zreport> Read_xml_files_Mod(String nome_ristorante,boolean validateXML)
	{
		ArrayList<Element_list_zreport> file_xml = new ArrayList<Element_list_zreport>();
		
		String directory_xml_ristorante = CreateDirectoryXML_nome_ristorante(nome_ristorante);
		File dir_ristorante = new File(directory_xml_ristorante);
		if(dir_ristorante.exists() && !dir_ristorante.isFile() && dir_ristorante.list().length!=0)
		{
			String []lista_dir_anni = dir_ristorante.list();
			for(int indice_anni = 0;indice_anni<lista_dir_anni.length;indice_anni++)
			{
				File dir_anno = new File(directory_xml_ristorante+"/"+lista_dir_anni[indice_anni]);
				String []file = dir_anno.list();
				for(int i = 0;i<file.length;i++)
				{
					if(file[i].startsWith("4FEReport_") && file[i].endsWith(".xml")){
						String nome_ristorante_xml = ExtractNomeRistorante_NomeFileXml(file[i]);
						if(nome_ristorante_xml.toLowerCase().compareTo(nome_ristorante.toLowerCase())==0)
						{
							Element_list_zreport xml = new Element_list_zreport();
							
							// Fixed offsets: 10-19 is the date, 21-24 the z-report, 26-27 the pos
							// and 29 onward the name, with underscores at 20, 25 and 28. For
							// 4FEReport_yyyy_MM_dd_0012_03_Roma.xml this gives date yyyy/MM/dd,
							// z-report 0012, pos 03 and name Roma.
							xml.setData(file[i].substring(10,20).replace("_","/"));
							xml.setZReport(file[i].substring(21,25));
							xml.setPos(file[i].substring(26,28));
							xml.setNomeRistorante(file[i].substring(29,file[i].length()-4));
							
							if(validateXML)
							{
								String path = directory_xml_ristorante+"/"+lista_dir_anni[indice_anni]+"/"+file[i];
								xml.setValido(Parser.validateXMLSchema(path));
							}
							
							
							
							file_xml.add(xml);
						}
					}	
				}
				//fine for(file)
			}//fine for(anni)
		}
		return file_xml;
	}
	
	/**
	 * Sorts the given list in place with comparatorxml and returns that same list, newest date
	 * first.
	 */
	public ArrayList<Element_list_zreport> Sort(ArrayList<Element_list_zreport> lista)
	{
		Collections.sort(lista,comparatorxml);
		
		return lista;
	}
	
	/**
	 * Sorts xmls in place, so the caller's list is reordered, and returns its head: the latest
	 * date, then the highest z-report, then the lowest pos. An empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public Element_list_zreport Read_actual_xml_file(ArrayList<Element_list_zreport> xmls,String nome_ristorante)
	{
		Collections.sort(xmls,comparatorxml);
		return xmls.get(0);
	}
	
	/**
	 * Unlike Leggi_tutte_le_configurazioni_ristoranti, it does not check the file first. A missing
	 * config.txt raises FileNotFoundException, which is an IOException, so the result is an empty
	 * list. Each line needs six pipe-separated fields, and the id stays 0.
	 */
	public ArrayList<Multi_Login> Read_All_Record()
    {
    	ArrayList<Multi_Login> dati = new ArrayList<Multi_Login>();
    	try {
    		BufferedReader br = new BufferedReader(new FileReader(config));
    		String line = br.readLine();	
    		while(line!=null)
    		{
    			String [] record = line.split("\\x7C");
    			dati.add(new Multi_Login(record[0],record[1],record[2],record[3],record[4],record[5]));
    			
    			line = br.readLine();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return dati;
    }
    
    /**
     * Replaces the whole of config.txt with record; on IOException it shows a toast and returns
     * false.
     */
    public boolean write_new_record(String record,Context context)
    {
    	boolean ok = true;
    	try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(config));
			bw.write(record);
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context,R.string.scrittura_record_fallita,Toast.LENGTH_LONG).show();
			ok = false;
		}
    	return ok;
    }
    
    /**
     * Appends record exactly as given, so the caller supplies the line terminator.
     */
    public boolean write_record_append(String record,Context context)
    {
    	boolean ok = true;
    	try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(config,true));
			bw.write(record);
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(context,R.string.aggiunta_record_fallita,Toast.LENGTH_LONG).show();
			ok = false;
		}
    	return ok;
    }
    
    /**
     * The last character of record is dropped before comparing, on the expectation that it is the
     * line terminator that readLine strips from each stored line. The comparison ignores case, and
     * every line is read even after a match. An empty record makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public boolean Record_Equal(String record,Context context)
    {
    	String record_compare = record.substring(0,record.length()-1);
    	boolean equal = false;
    	try
    	{
    		BufferedReader br = new BufferedReader(new FileReader(config));
    		String line = br.readLine();	
    		while(line!=null)
    		{
    			if(line.toLowerCase().compareTo(record_compare.toLowerCase())==0)
    				equal = true;
    			line = br.readLine();
    		}
    		br.close();
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    		Toast.makeText(context,R.string.Errore_durante_la_comparazione_del_record,Toast.LENGTH_LONG).show();
    	}
    	return equal;
    }
    
    /**
     * Rows are counted from 0. Every line except row numero_record is copied to temp.txt with a \n
     * terminator, then config.txt is deleted and temp.txt is renamed over it. Returns true only
     * when both the delete and the rename succeed; a number past the last row copies every line.
     */
    public boolean Delete_Record(int numero_record)
    {
    	boolean result = false;
    	try {
			File temp = new File(directory_applicazione+"/temp.txt");
			temp.createNewFile();
			BufferedWriter out = new BufferedWriter(new FileWriter(temp,true));
			BufferedReader in = new BufferedReader(new FileReader(config));
			
			int contatore_righe = 0;
			String linea = in.readLine();
			while(linea!=null)
			{
								
				if(contatore_righe!=numero_record){
					out.write(linea+"\n");
				}
				contatore_righe++;
				linea = in.readLine();
			}
			in.close();
			
			
			//line è null quando si arriva alla fine del file
			
			out.flush();
			out.close();
			
			//cancellare il vecchio file
			
			if(config.delete())
			{
				temp.setWritable(true, false);
				//Se non riesco a rintominare il file getisco l'errore.
				if(temp.renameTo(config))
					result = true; /*è riuscito tutto bene!!*/
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	return result;
    }
    
    /**
     * Same rewrite as Delete_Record, but for several rows. contains autoboxes the int counter to
     * Integer, so rows match by value, and duplicates in numeri_record have no extra effect.
     */
    public boolean Delete_Records(ArrayList<Integer> numeri_record)
    {
    	boolean result = false;
    	
    	try {
			File temp = new File(directory_applicazione+"/temp.txt");
			temp.createNewFile();
			BufferedWriter out = new BufferedWriter(new FileWriter(temp,true));
			BufferedReader in = new BufferedReader(new FileReader(config));
			
			int contatore_righe = 0;
			
			String linea = in.readLine();
			while(linea!=null)
			{
								
				if(!numeri_record.contains(contatore_righe)){
					out.write(linea+"\n");
				}
				contatore_righe++;
				linea = in.readLine();
			}
			in.close();
			
			
			//line è null quando si arriva alla fine del file
			
			out.flush();
			out.close();
			
			//cancellare il vecchio file
			
			if(config.delete())
			{
				temp.setWritable(true, false);
				//Se non riesco a rintominare il file getisco l'errore.
				if(temp.renameTo(config))
					result = true; /*è riuscito tutto bene!!*/
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return result;
    }
    
    /**
     * Field 4 is the restaurant name; returns true at the first line whose name equals nome_file,
     * ignoring case.
     */
    public boolean ExistFileRecord(String nome_file)
    {
    	try
    	{
    		BufferedReader br = new BufferedReader(new FileReader(config));
    		String line = br.readLine();	
    		while(line!=null)
    		{
    			String [] record = line.split("\\x7C");
    			if(record[4].toLowerCase().compareTo(nome_file.toLowerCase())==0)
    				return true;
    			line = br.readLine();
    		}
    	}
    	catch(IOException e)
    	{
    		e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Deletes 4femobile_<name>.txt with the name lowercased and returns the result of File.delete,
     * which is also false when the file does not exist.
     */
    public boolean DeleteOnlyResturantFile(String nome_file)
    {
    	File restaurant = new File(Environment.getExternalStorageDirectory()+
    			"/RestaurantInstantView/4femobile_"+nome_file.toLowerCase()+".txt");
    	return restaurant.delete();
    }
    
//	++++++++++++++++++++++++++++++ MODIFICA RECORD ++++++++++++++++++++++++++++++++++++++++
    
    public boolean Modifica_Record_Configurazione(int numero_record_config,String record_da_salvare)
    {
    	// Row numero_record_config, counted from 0, is replaced by record_da_salvare written as
    	// given, without the \n added to the other rows; the caller must end it with a terminator
    	// or the next row joins it. ok becomes false only on IOException, and the results of
    	// delete and renameTo do not change it.
    	boolean ok = true;
    	
    	
    	try {
			File temp = new File(directory_applicazione+"/temp.txt");
			
			BufferedWriter out = new BufferedWriter(new FileWriter(temp,true));
			
			BufferedReader in = new BufferedReader(new FileReader(config));
			
			int contatore_righe = 0;
			
			String linea = in.readLine();
			while(linea!=null)
			{
								
				if(contatore_righe!=numero_record_config){
					out.write(linea+"\n");
				}
				else{
					out.write(record_da_salvare);
				}
				contatore_righe++;
				linea = in.readLine();
			}
			in.close();
			
			
			//line è null quando si arriva alla fine del file
			
			out.flush();
			out.close();
			
			//cancellare il vecchio file
			
			config.delete();
			
			temp.renameTo(config);
    		
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}
    	
    	
    	return ok;
    }
    
  //++++++++++++++++++++++DELETE ZREPORT +++++++++++++++++++++++++++++
    
    public boolean DeleteXMLFile(String data,String chiusura,String pos,String nome_ristorante)
    {
    	// Fills a temporary Element_list_zreport so CreatePathXML yields the path the report is
    	// stored under: <app>/<name>/<first four characters of
    	// data>/4FEReport_<data>_<chiusura>_<pos>_<name>.xml, with slashes in data turned into
    	// underscores.
    	Element_list_zreport zreport = new Element_list_zreport();
    	zreport.setData(data);
    	zreport.setPos(pos);
    	zreport.setZReport(chiusura);
    	zreport.setNomeRistorante(nome_ristorante);
    	
    	
    	
    	String path = CreatePathXML(zreport);
    	
    	File xml = new File(path);
    	boolean result = false;
    	// If the file is not writable, write permission is first granted to all users. The result
    	// is that of File.delete, which is false when the file is absent.
    	if(xml.canWrite())
    		result = xml.delete();
    	else
    	{
    		xml.setWritable(true, false);
    		result = xml.delete();
    	}
    	return result;
    	
    }
    
}
