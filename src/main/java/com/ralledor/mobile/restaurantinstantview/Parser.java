/*
 * Reads a report XML file into eight section summaries and, separately, checks its tag structure.
 * parseXmlFile loads a DOM through get_Document. Parse_Xml_File then walks sections B1 to B8,
 * asking parseDocumentTotalX for each section's TOTAL text and parseDocumentStatsX for the entries
 * under its STATS element. validateXMLSchema does not use the DOM path: it streams the file with a
 * pull parser and tracks in a counter array which expected tags were opened and closed. No state
 * is shared between calls, and each method works only on its arguments.
 */
package com.ralledor.mobile.restaurantinstantview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Parser
{
	/**
	 * Builds a DOM for the file at path. It returns null when the builder can't be made or the
	 * file can't be read or parsed, and the error is only printed.
	 */
	public Document get_Document(String path)
	{                
      //get a factory
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Stays null until a parse succeeds, so the return after the catch blocks yields null on
      // every failure.
      Document dom = null;

      // External general and parameter entities are turned off on the factory before
      // newDocumentBuilder, so the builder picks the settings up. A factory that rejects these
      // features has its exception ignored, and parsing goes on with its defaults.
      try
      {
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (ParserConfigurationException pce)
      {
          //the parser does not support these features
      }
        
      try 
      {     	  
          //get a new instance of parser
          DocumentBuilder db = dbf.newDocumentBuilder();
           
          //parse the XML-file
          dom = db.parse(new File(path));
        
          return dom;
      } 
      catch (ParserConfigurationException pce) 
      {
          //dump it
          pce.printStackTrace();

      }catch (SAXException se) {
          //dump it
          se.printStackTrace();
      }catch (IOException ioe) {
          //dump it
          ioe.printStackTrace();
      }                

      return dom;
    }
    
    /**
     * Returns the eight-section list, or null when the file can't be loaded as a DOM, so callers
     * must check for null before use.
     */
    public  ArrayList<Xml_File> parseXmlFile(String xmlpath)
    {
      ArrayList<Xml_File> xml = null;

      Document dom = get_Document(xmlpath);

      if (dom != null ){
           xml = Parse_Xml_File(dom);
      }
        
      return xml;
    }
    
    /**
     * Collects one Element_dettagli_chiusure for each element child of each STATS element directly
     * under B<X> inside any BODYREPORT element; for X = 2 it matches children named B2. Each entry
     * takes the text of its TITLE, ROWS and TOTAL children, and other child names are ignored.
     * Returns an empty list when nothing matches.
     */
    private  ArrayList<Element_dettagli_chiusure> parseDocumentStatsX(Document dom,int X)
    	{
    		ArrayList<Element_dettagli_chiusure> statistiche =  new ArrayList<Element_dettagli_chiusure>(); 
    		// Holds the entry being filled. It is replaced by a new object right after each add,
    		// so the list never holds the same object twice.
    		Element_dettagli_chiusure appoggio = new Element_dettagli_chiusure();
    	
    		//get the root elememt
    		Element docElement = dom.getDocumentElement();
    		NodeList lista_body = docElement.getElementsByTagName("BODYREPORT");
    		for(int z=0;z<lista_body.getLength();z++)
    		{
    			if(lista_body.item(z).getNodeType() == Node.ELEMENT_NODE)
    			{
    			NodeList lista_B = lista_body.item(z).getChildNodes();
    				  for (int s = 0; s < lista_B.getLength(); s++) 
    				  {   				  

    					  // The match is exact on "B" plus the number, so with X = 1 an element
    					  // named B10 is not matched.
    					  if(lista_B.item(s).getNodeType() == Node.ELEMENT_NODE && lista_B.item(s).getNodeName().compareTo("B"+X)==0)
    					  { 
    						  NodeList lista_figliB = lista_B.item(s).getChildNodes();
	  							for(int g=0;g<lista_figliB.getLength();g++)
	  							{
	  								if(lista_figliB.item(g).getNodeType()==Node.ELEMENT_NODE && lista_figliB.item(g).getNodeName().compareTo("STATS")==0)
		  							{
		  								 NodeList lista_stats = lista_figliB.item(g).getChildNodes();
		  								 for(int a=0;a<lista_stats.getLength();a++)
		  								 {
		  									// Every element child of STATS becomes an entry,
		  									// whatever its tag name.
		  									if(lista_stats.item(a).getNodeType()==Node.ELEMENT_NODE) 
		  									{	
		  										
		  										NodeList lista_figli_stat = lista_stats.item(a).getChildNodes();
		  										for(int t=0;t<lista_figli_stat.getLength();t++)
		  										{
		  											if(lista_figli_stat.item(t).getNodeType()==Node.ELEMENT_NODE)
		  											{
		  												
		  												if(lista_figli_stat.item(t).getNodeName().compareTo("TITLE")==0)
		  							  					{
		  											  		appoggio.setTitolo(lista_figli_stat.item(t).getTextContent());	
		  							   					}
		  												else if(lista_figli_stat.item(t).getNodeName().compareTo("ROWS")==0)
			  							  				{
			  								
			  										 appoggio.setTesto(lista_figli_stat.item(t).getTextContent());
			  
			  							   
		  												}
		  							  					else if(lista_figli_stat.item(t).getNodeName().compareTo("TOTAL")==0)
			  							  				{
			  							 				     appoggio.setTotale(lista_figli_stat.item(t).getTextContent());

			  							   					
			  							    			}

		  											}
		  										}
		  										// Added even when none of TITLE, ROWS or TOTAL was
		  										// present, giving an entry with no field set by this
		  										// loop.
		  										statistiche.add(appoggio);
		  										appoggio = new Element_dettagli_chiusure();
		  									}
		  								}
		  							}
	  							}
	  						}	
    					  }
    				  }  			
	      			} 
    		
    		    return statistiche;
    	}	     	
    	
    /**
     * Returns the text of a TOTAL element that is a direct child of B<X> under BODYREPORT, or null
     * when none exists. TOTAL elements nested inside STATS are not reached, since only the
     * children of B<X> are scanned. When several match, the last one in document order wins
     * because each overwrites the value.
     */
    private static String parseDocumentTotalX(Document dom,int X)
      	{
	       
               String valore_total = null;
       		 NodeList lista_figli_body = dom.getDocumentElement().getElementsByTagName("BODYREPORT");
                for(int t=0;t<lista_figli_body.getLength();t++)
                {
                  
                      if(lista_figli_body.item(t).getNodeType() == Node.ELEMENT_NODE)
                      {
                          NodeList lista_figli_Body = lista_figli_body.item(t).getChildNodes();
                            for(int z=0;z<lista_figli_Body.getLength();z++)
                            {
                                 
                                  if(lista_figli_Body.item(z).getNodeType() == Node.ELEMENT_NODE && lista_figli_Body.item(z).getNodeName().compareTo("B"+X)==0)
                                    {
                                      NodeList lista_figli_B = lista_figli_Body.item(z).getChildNodes();
                                      
                                            for(int x=0;x<lista_figli_B.getLength();x++)
                                            {
                                                
                                                    if(lista_figli_B.item(x).getNodeType() == Node.ELEMENT_NODE)
                                                    {
                                                      if(lista_figli_B.item(x).getNodeName().compareTo("TOTAL")==0)
                                                          valore_total = lista_figli_B.item(x).getTextContent();
                                                    }
                                            }
                                        }
                                      
                                    }
                      }
                     
            }
		return valore_total;
       }
    
    /**
     * Always returns exactly eight entries, named B1 to B8 in order, even when a section is
     * missing; in that case its total is null and its statistics list is empty.
     */
    private ArrayList<Xml_File> Parse_Xml_File(Document dom){
           ArrayList<Xml_File> xml = new ArrayList<Xml_File>();
           Xml_File elementi_xml = new Xml_File();
    	
    	      // x runs 1 to 8 inclusive, since the bound 9 is exclusive.
    	      for(int x=1;x<9;x++)
    	      {
    	    	   String totale = parseDocumentTotalX(dom,x);
    	    	   ArrayList<Element_dettagli_chiusure> statistiche = parseDocumentStatsX(dom,x);
    	    	   
    	    	   elementi_xml.setNomeStatistica("B"+x);
    	    	   elementi_xml.setTotale(totale);
    	    	   elementi_xml.setStatistiche(statistiche); 
    	    	   xml.add(elementi_xml);
                   // A fresh object for the next pass keeps each list slot distinct.
                   elementi_xml = new Xml_File();
    	      }

               return xml;
    }
    
    // each entry becomes 1 when the tag is opened and 2 when it is closed; the file is valid when all are 2
    public static boolean validateXMLSchema(String path)
    {
 	    // Index 0 tracks BODYREPORT, and each section k (1 to 8) owns three slots starting at 3k-2
 	    // for its B element, its STATS and its TOTAL, so B3 uses 7, 8 and 9. Each of the 25 slots
 	    // ends at most at 2, so a sum of 50 is reached only when every slot is 2.
 	    int control[] = {0,      //controlli per il nodo body report
 	    				 0,0,0,  //controlli per la b1 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b2 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b3 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b4 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b5 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b6 , STATS , TOTAL
 	    				 0,0,0,  //controlli per la b7 , STATS , TOTAL
 	    			     0,0,0}; //controlli per la b8 , STATS , TOTAL
 	// Stays false unless the final sum check passes, including when parsing throws.
 	boolean result = false;
 	FileInputStream fis = null;
 	
 	try{
       
         XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
         factory.setNamespaceAware(true);
 		XmlPullParser xpp = factory.newPullParser();
 		
 		File myXML= new File(path);
 		fis = new FileInputStream(myXML);
 		
 		// A null encoding lets the pull parser detect it from the stream.
 		xpp.setInput(fis,null);

         int eventType = xpp.getEventType();
         
         while (eventType != XmlPullParser.END_DOCUMENT)
         {
             
          
             if(eventType == XmlPullParser.START_TAG)
             {
                    // With namespace awareness getName returns the local name, so a prefixed tag
                    // matches by its local part. Tags not listed here are ignored.
                    switch (xpp.getName())
                    {
                      case "BODYREPORT" :    control[0]=1;	 
                                             
                                             break;
                    // Opening a section only marks its B slot; its STATS and TOTAL slots can be
                    // marked only while this one is 1.
                    case "B1":               control[1]=1;
    			  
    			  							break;
    			 case "B2":       			 control[4]=1;
    				   
    			  							break;
     		   case "B3":					 control[7]=1;

    		  								break;
     		   case "B4":					 control[10]=1;

    		  								break;
     		   case "B5":					 control[13]=1;

    		  								break;
     		   case "B6":					 control[16]=1;
    		  								break;
     		   case "B7":					 control[19]=1;
    		  								break;
     		   case "B8":					 control[22]=1;
    		  								break;
     		   // A STATS start marks the STATS slot of every section whose B slot is 1, meaning
     		   // opened and not yet closed; t walks 2, 5, ..., 23.
     		   case "STATS":
    		  								for(int t=2;t<control.length;t+=3)
    		  								{
    		  									if(control[t-1]==1)
    		  										  control[t]=1;
    		  								}
    		  								break;	   
     		   // The same rule applies to TOTAL, with t walking 3, 6, ..., 24 and checking the B
     		   // slot two places back. A TOTAL nested in STATS marks the slot too, but its closing
     		   // tag can't finish it.
     		   case "TOTAL":
     		   								for(int t=3;t<control.length;t+=3)
											{
												if(control[t-2]==1)
													  control[t]=1;
											}
    		  								
    		  								break;	   
    		
                    }
             
             
           
             }
                  else if(eventType == XmlPullParser.END_TAG)
                    {
                            
                            // A closing tag only moves a slot from 1 to 2, so an end tag without a
                            // matching start leaves the slot at 0.
                            switch (xpp.getName())
                            {
                              case "BODYREPORT" :    
                            	  	   if(control[0]==1)
                            		   control[0]=2;
                                       break;
  
      	                    case "B1":             if(control[1]==1)
      	  			  									control[1]=2;
      	  			  				   break;
      	  			 case "B2":					   if(control[4]==1)
      	  				   								control[4]=2;

      	  			  				break;
       		   case "B3":						if(control[7]==1)
                             						 control[7]=2;
       		  								break;
       		   case "B4":						if(control[10]==1)
                          				 				 control[10]=2;
       		  								break;
       		   case "B5":						if(control[13]==1)
            				 								 control[13]=2;
       		  								break;
       		   case "B6":						if(control[16]==1)
           				 									 control[16]=2;

       		  								break;
       		   case "B7":                       if(control[19]==1)
          				 										control[19]=2;
       		  								break;
       		   case "B8":						if(control[22]==1)
         				 										  control[22]=2;
       		  								break;
       		   // STATS is closed for each section that is still open and whose STATS slot is 1.
       		   case "STATS":      
                
                                  
        		  								for(int t=2;t<control.length;t+=3)
        		  								{								
        		  									if(control[t]==1)
                                                      {
        		  									if(control[t-1]==1)
            		  										  control[t]=2;
                                                      }
        		  								}
        		  							  	 break;	   
       		   // A TOTAL slot reaches 2 only when the section's STATS slot is already 2 and its B
       		   // slot is still 1. TOTAL elements nested in STATS therefore stay at 1, and each
       		   // section needs its own TOTAL after STATS closes and before B closes. For B1,
       		   // opening B1 sets slot 1, STATS open and close takes slot 2 to 2, TOTAL open and
       		   // close takes slot 3 to 2, and closing B1 sets slot 1 to 2.
       		   case "TOTAL":                                
                                                for(int t=3;t<control.length;t+=3)
        		  								{
                                                     if(control[t-1]==2)
                                                    {
        		  									  if(control[t-2]==1)
            		  										  control[t]=2;
                                                    }
        		  								}
              
                         									  
        		  								break;
                                          	   }
             
             
           
             }
           
                  
                  // next() moves to the following event; on malformed XML it throws, and the catch
                  // ends the loop.
                  eventType = xpp.next();
             }
                  
          
           
     	}
      catch (XmlPullParserException e) 
 	{ 
           	e.printStackTrace(); 
 	} 
 	catch (FileNotFoundException e1) 
 	{   
           	e1.printStackTrace();
 	}
 	catch (IOException e) 
 	{   
           	e.printStackTrace();
 	}
 	finally
 	{
 		// the file is released whether the parse ends or fails
 		try
 		{
 			if(fis != null)
 				fis.close();
 		}
 		catch (IOException e)
 		{
 			e.printStackTrace();
 		}
 	}

       // After a parse or I/O error the sum covers whatever state the slots had reached before it.
       int value = 0;
       

    
        for(int x=0;x<control.length;x++)
                  value += control[x];
     
         
         if(value == 50)
           result = true;  
   

        return result;
                           
      }
}
