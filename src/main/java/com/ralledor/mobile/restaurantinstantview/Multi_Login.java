/*
 * Holds one restaurant connection entry: the six text fields of a config line plus a numeric row
 * id, with plain getters and setters. Being Serializable, instances can be written with Java
 * serialization, and toString returns only the restaurant name, so any list or view that prints
 * the object shows that name.
 */
package com.ralledor.mobile.restaurantinstantview;

import java.io.Serializable;

public class Multi_Login implements Serializable {
	/**
	 * The fields mirror the six pipe-separated columns of a config.txt line, in the order the
	 * loaders in OperazioniFile read them.
	 */
	String _username,_password,_server,_port,_rest_name,_directory;
	int _id;
	
	/**
	 * Leaves the row id at 0, as the no-argument constructor followed by setters also does.
	 */
	public Multi_Login(String username,String password,String server,String port,String rest_name,String directory)
	{
		this(username,password,server,port,rest_name,directory,0);
	}
	public Multi_Login(String username,String password,String server,String port,String rest_name,String directory,int id_riga)
	{
		_username = username;
		_password = password;
		_server = server;
		_port = port;
		_rest_name = rest_name;
		_directory = directory;
		_id = id_riga;
	}
	public Multi_Login(){
		
	}
	public String getUsername()
	{
		return _username;
	}
	
	public String getPassword()
	{
		return _password;
	}
	
	public String getServer()
	{
		return _server;
	}
	
	public String getPort()
	{
		return _port;
	}
	
	public String getRistorante()
	{
		return _rest_name;
	}
	
	public String getDirectory()
	{
		return _directory;
	}
	
	public int getId()
	{
		return _id;
	}
	
	public void setUsername(String username)
	{
		_username = username;
	}
	
	public void setPassword(String password)
	{
		_password = password;
	}
	
	public void setServer(String server)
	{
		_server = server;
	}
	
	public void setPort(String port)
	{
		_port = port;
	}
	
	public void setRistorante(String rest_name)
	{
		_rest_name = rest_name;
	}
	
	public void setDirectory(String directory)
	{
		_directory = directory;
	}
	
	public void setId(int id_ris)
	{
		_id = id_ris;
	}
	
	public String toString()
	{
		return _rest_name;
	}
}
