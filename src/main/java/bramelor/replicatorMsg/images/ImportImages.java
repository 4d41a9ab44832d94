/*
 * Imports product images from a directory: files are grouped by the product reference in their
 * names, each group is matched against product rows in the database, and a JDOM document of new,
 * set and del IMAGEN actions is built and sent to the server through a communicator session.
 * process runs the steps in order: scan the directory, open the database factory, build the
 * document, log in, send, disconnect, release connections and only then copy the files. The three
 * query helpers each open and close their own connection from the shared factory.
 */
package bramelor.replicatorMsg.images;

import bramelor.common.communication.communicator;
import bramelor.common.communication.message;
import bramelor.common.exceptions.CommunicationException;
import bramelor.common.exceptions.DataErrorException;
import bramelor.common.exceptions.InstanceLockedException;
import bramelor.common.exceptions.RemoteSystemException;
import bramelor.common.exceptions.SystemException;
import bramelor.common.utils.DebugLog;
import bramelor.common.utils.jdomParser;
import bramelor.server.dbmap.ClassInfo;
import bramelor.server.dbmap.DataBaseMap;
import bramelor.server.dbmap.Table;
import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.server.gestorsDB.GenerateSQL;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.jdom.Document;
import org.jdom.Element;

public class ImportImages {

	/**
	 * Builds the database connection factory for this bns, host and gestor, setting the port after
	 * construction.
	 */
	private FactoryConnectionDB setConnection(int bns, String ip, String gestor, int port){
		FactoryConnectionDB fcdb = new FactoryConnectionDB(bns,  true,  ip,  gestor);
		fcdb.setPort(port);
		return fcdb;
	}	
	
	
	/**
	 * Any exception from scanning, building or sending propagates once the finally block has
	 * disconnected and released connections, so files are copied only after a send that did not
	 * throw. The origin is scanned before the factory is created, so a bad path fails before
	 * anything is opened.
	 */
	public void process(String pathOrigin, String pathDestination, int bns, String ip, String gestor, int port, int portJBoss, String user,  String pwd) throws Exception{		
		Map<String, Set<String>> filesNames = getFilesNames(pathOrigin);				
		FactoryConnectionDB fcdb = null;		
		communicator com = null;
		try{
			fcdb = setConnection(bns, ip, gestor, port);
			DataBaseMap dataBaseMap = new DataBaseMap(fcdb, false);
			Document xml = generateXML(filesNames, fcdb, dataBaseMap);			
			System.out.println("Element con imagenes "+jdomParser.returnXML(xml));
			DebugLog debugLog = new DebugLog();
			String url = "http://" + ip + ":" + portJBoss + "/dyna/bin/";
			System.out.println("url "+url);
			URL serverURLDestination = new URL(url);			
			com = new communicator(null, null, debugLog, serverURLDestination, null, 60000000, 2, bns, user, pwd, false);
			System.out.println("Creado com");
			// Login has to succeed before serverTransitionObject; connection throws otherwise,
			// which skips the send.
			connection(com);

			com.serverTransitionObject(user, xml, null, null, true, false, false);
		}finally{			
			if(com!=null) disconnection(com);
			System.out.println("libero conexiones");
			if(fcdb!=null){
				fcdb.removeConnections();
				fcdb=null;
			}
		}
		copyImage(pathOrigin, pathDestination);		
	}
	
	/**
	 * Copies every entry of the origin directory under the same name, joining paths with the
	 * platform's separator. Existing destination files are overwritten, and the destination directory must
	 * already exist.
	 */
	private void copyImage(String pathOrigin, String pathDestination) throws IOException{
		File directory = new File(pathOrigin);
		String[] arrArchivos = directory.list();	
		// Each file is streamed in 1024-byte chunks; try-with-resources closes both streams even
		// when a read or write fails, and the first failure stops the remaining copies.
		for (int i = 0; i < arrArchivos.length; i++) { 
			String nameFile = arrArchivos[i];			
			File origen = new File(pathOrigin+File.separator+nameFile);			
			File destino = new File(pathDestination+File.separator+nameFile); 
		  try (InputStream in = new FileInputStream(origen); OutputStream out = new FileOutputStream(destino)){
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
		  	out.write(buf, 0, len);
		  }
		  }
		}
	}
	
	/**
	 * Throws when the login fails, so process sends nothing.
	 */
	private void connection(communicator com) throws Exception{
		message eRes = com.serverLogin(true);
		if (eRes==null){
			throw new CommunicationException("No se ha producido ninguna respuesta desde el servidor");
		}
		if (!eRes.getSuccess()){
			throw new CommunicationException("Usuario o password incorrecto");
		}
	}
	
	private void disconnection(communicator com) throws SystemException,
			RemoteSystemException, CommunicationException,
			InstanceLockedException {
		// Logs out the user the communicator was created with.
		com.serverDisconnection(com.getUser());		
	}
	
	

	/**
	 * Maps each product reference to the set of file names under it; a path that does not exist or
	 * is not a directory throws DataErrorException, and an empty directory gives an empty map.
	 */
	private Map<String, Set<String>> getFilesNames(String pathDirectory) throws IOException{		
		Map<String, Set<String>> setFiles = new HashMap<String, Set<String>>();		
		File directory = new File(pathDirectory);
		if (directory.exists()){
			if(!directory.isDirectory()){throw new DataErrorException("ERROR: El parámetro path tiene que ser un directorio pero tiene el valor "+ directory.getAbsolutePath());}			
			String[] arrArchivos = directory.list();
			for (int i = 0; i < arrArchivos.length; i++) { 
			  String nameFile = arrArchivos[i];
			  System.out.println("nameFile "+nameFile);
			  // Files are grouped by product reference: the part before '_', or before the extension if there is no '_'
			  String[] nameSpl = nameFile.split("_");
			  // For example "P1_front-2.jpg" and "P1.jpg" both give "P1", while "P1-2.jpg" has no
			  // '_' and gives "P1-2".
			  String refProd = nameSpl[0];
			  if(nameSpl.length==1){
			  	String[] nameSpl2 = refProd.split("\\.");
			  	refProd = nameSpl2[0];
			  }
			  // Files sharing a reference collect in one HashSet, so their order within a group is
			  // undefined.
			  Set<String> setName = setFiles.get(refProd);
			  if(setName==null){
			  	setName = new HashSet<String>();
			  	setFiles.put(refProd, setName); 
			  }
			  setName.add(nameFile);			  
			}			
		}else{
			throw new DataErrorException("ERROR: El parámetro path tiene que ser un directorio pero tiene el valor "+ directory.getAbsolutePath());
		}
		return setFiles;
	}
	
	
	/**
	 * Emits an entry only for references that exist as rows of the GÉNERO class's table; others
	 * are skipped with a log line. id_node counts up from 1 across every element created, and new
	 * images get tableIds -1, -2, ... with matching rdn values such as &id-1&.
	 */
	private Document generateXML(Map<String, Set<String>> filesNames, FactoryConnectionDB fcdb, DataBaseMap dataBaseMap) throws SQLException, NamingException, DataErrorException{
		Element datos = new Element("datos");
		Element objects = new Element("objects");		
		datos.addContent(objects);		
		int contTableIdImage = -1;
		int contIdNode = 1;
		for(String rdnProd:filesNames.keySet()){
			String className = "GÉNERO";
			// The class is looked up for every product; a missing class throws before anything is
			// sent.
			ClassInfo classInfo = dataBaseMap.getClass(className);
			if(classInfo==null){
				throw new DataErrorException("No se ha encontrado la clase representada por el nombre "+className);
			}
			Table table = dataBaseMap.getTable(classInfo.getIdto());
			Integer tableIdProd = getTableIdOfRdn(fcdb, table.getName(), rdnProd);
			if(tableIdProd==null){
				System.out.println("No existe el producto "+rdnProd+", no se importan sus imagenes");
				continue;
			}
			
			
			Element genero = new Element(className);
			genero.setAttribute("destination", "*");
			genero.setAttribute("id_node", String.valueOf(contIdNode));
			contIdNode++;
			genero.setAttribute("tableId", String.valueOf(tableIdProd));
			genero.setAttribute("action", "set");
			boolean hasNewImage = false;
			Set<String> nameFiles = filesNames.get(rdnProd);
			for(String  name: nameFiles){
				// The image number is the part after '-' up to the extension; defaults to 1
				int numImagen=1;
				System.out.println("name "+name);
				// For example "P1_x-3.jpg" splits to "3.jpg", then "3"; a non-numeric part makes
				// parseInt throw NumberFormatException.
				String[] nameSpl = name.split("-");
				if(nameSpl.length>1){				
					String numExt = nameSpl[1];						
					String[] numExtSpl = numExt.split("\\.");
					String num = numExtSpl[0];
					numImagen = Integer.parseInt(num);					
				}				
				
				Integer tableIdRealImage = getTableIdImage(fcdb, tableIdProd, numImagen);
				
				Element imagen = new Element("IMAGEN");
				imagen.setAttribute("destination", "*");
				imagen.setAttribute("id_node", String.valueOf(contIdNode));
				contIdNode++;
				// No image row for this product and number: the IMAGEN goes under the product as a
				// new element, and the product will be emitted.
				if(tableIdRealImage==null){
					hasNewImage = true;					
					genero.addContent(imagen);																
					imagen.setAttribute("property", "imágenes");
					imagen.setAttribute("tableId", String.valueOf(contTableIdImage));
					imagen.setAttribute("action", "new");
					imagen.setAttribute("número", String.valueOf(numImagen));
					imagen.setAttribute("rdn", "&id"+contTableIdImage+"&");					
					contTableIdImage--;
				}else{
					String nameOld = getNameImageOld(fcdb, tableIdRealImage);
					// An existing image whose stored name differs gets a top-level del of the old
					// name plus a top-level set carrying the new name; when the names match,
					// imagen is attached nowhere, so nothing is emitted for this file.
					if(!nameOld.equals(name)){
						Element imagen2 = new Element("IMAGEN");
						imagen2.setAttribute("destination", "*");
						imagen2.setAttribute("id_node", String.valueOf(contIdNode));
						contIdNode++;
						imagen2.setAttribute("tableId", String.valueOf(tableIdRealImage));
						imagen2.setAttribute("action", "del");
						objects.addContent(imagen2);
						Element dataProperty = new Element("dataproperty");
						dataProperty.setAttribute("destination", "*");
						imagen2.addContent(dataProperty);
						dataProperty.setAttribute("property", "imagen");
						dataProperty.setAttribute("value", nameOld);
						dataProperty.setAttribute("action", "del");
						
						objects.addContent(imagen);
						imagen.setAttribute("tableId", String.valueOf(tableIdRealImage));
						imagen.setAttribute("action", "set");						
					}
				}
				
				// The new dataproperty ends up wherever imagen was attached above.
				Element dataProperty = new Element("dataproperty");
				dataProperty.setAttribute("destination", "*");
				imagen.addContent(dataProperty);
				dataProperty.setAttribute("property", "imagen");
				dataProperty.setAttribute("value", name);
				dataProperty.setAttribute("action", "new");				
			}	
			// The product is added only when at least one of its images is new; replacements
			// already sit directly under objects.
			if(hasNewImage){
				objects.addContent(genero);
			}
		}		
		
		return new Document(datos);
	}
	


	/**
	 * Returns the tableId of the first imagen row for this product and number, or null if none.
	 * Identifiers are quoted with the gestor's delimiters from GenerateSQL, and the two ints are
	 * concatenated directly.
	 */
	private Integer getTableIdImage(FactoryConnectionDB fcdb, int tableIdProd, int numImagen) throws SQLException, NamingException{
		Integer tableIdRealImage=null;
		GenerateSQL generateSQL = new GenerateSQL(fcdb.getGestorDB());
		String sql = "SELECT "+generateSQL.getCharacterBegin()+"tableId"+generateSQL.getCharacterEnd()+ " FROM "+generateSQL.getCharacterBegin()+"imagen"+generateSQL.getCharacterEnd()+
			 " WHERE "+generateSQL.getCharacterBegin()+"géneroId"+generateSQL.getCharacterEnd()+"="+tableIdProd+
       " AND "+generateSQL.getCharacterBegin()+"número"+generateSQL.getCharacterEnd()+"="+numImagen;
 	 
 	 ConnectionDB conDB = fcdb.createConnection(true);
 	 Statement st = null;
 	 ResultSet rs = null;
 	 try{
 		 Connection con = conDB.getBusinessConn();
 		 st = con.createStatement();
 		 System.out.println(sql);
 		 rs = st.executeQuery(sql);
 		 if(rs.next()){
 		 	tableIdRealImage = rs.getInt(1);
 		 }
 	 }finally{
 		 // Closes the result set and statement, then returns the connection to the factory,
 		 // whether or not the query succeeded.
 		 if(rs!=null) rs.close();
 		 if(st!=null) st.close();
 		 fcdb.close(conDB);
 	 }
 	 return tableIdRealImage;		
	}
	
	/**
	 * Reads the stored file name from the imagen#imagen table for this IMAGENId; returns null when
	 * no row exists.
	 */
	private String getNameImageOld(FactoryConnectionDB fcdb, int tableIdRealImage) throws SQLException, NamingException{
		String nameImageOld=null;
		GenerateSQL generateSQL = new GenerateSQL(fcdb.getGestorDB());
		String sql = "SELECT imagen FROM "+generateSQL.getCharacterBegin()+"imagen#imagen"+generateSQL.getCharacterEnd()+" WHERE "+generateSQL.getCharacterBegin()+"IMAGENId"+generateSQL.getCharacterEnd()+"="+tableIdRealImage;
 	 
 	 ConnectionDB conDB = fcdb.createConnection(true);
 	 Statement st = null;
 	 ResultSet rs = null;
 	 try{
 		 Connection con = conDB.getBusinessConn();
 		 st = con.createStatement();
 		 System.out.println(sql);
 		 rs = st.executeQuery(sql);
 		 if(rs.next()){
 		 	nameImageOld = rs.getString(1);
 		 }
 	 }finally{
 		 if(rs!=null) rs.close();
 		 if(st!=null) st.close();
 		 fcdb.close(conDB);
 	 }
 	 return nameImageOld;		
	}
	
	/**
	 * Returns the tableId of the first row with this rdn, or null if none. Single quotes are
	 * doubled for the SQL literal, so A'B becomes 'A''B'.
	 */
	private Integer getTableIdOfRdn(FactoryConnectionDB fcdb, String tableName, String rdn) throws SQLException, NamingException{
		Integer tableId=null;
		GenerateSQL generateSQL = new GenerateSQL(fcdb.getGestorDB());
		String sql = "SELECT "+generateSQL.getCharacterBegin()+"tableId"+generateSQL.getCharacterEnd()+ " FROM "+generateSQL.getCharacterBegin()+tableName+generateSQL.getCharacterEnd()+
			 " WHERE "+"rdn"+"='"+rdn.replaceAll("'", "''")+"'";
 	 
 	 ConnectionDB conDB = fcdb.createConnection(true);
 	 Statement st = null;
 	 ResultSet rs = null;
 	 try{
 		 Connection con = conDB.getBusinessConn();
 		 st = con.createStatement();
 		 System.out.println(sql);
 		 rs = st.executeQuery(sql);
 		 if(rs.next()){
 		 	tableId = rs.getInt(1);
 		 }
 	 }finally{
 		 if(rs!=null) rs.close();
 		 if(st!=null) st.close();
 		 fcdb.close(conDB);
 	 }
 	 return tableId;
	}
	
}
