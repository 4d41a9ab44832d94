package bramelor.replicatorMsg;

import bramelor.common.communication.IndividualData;
import bramelor.common.communication.communicator;
import bramelor.common.communication.message;
import bramelor.common.communication.messageFactory;
import bramelor.common.exceptions.CommunicationException;
import bramelor.common.exceptions.DataErrorException;
import bramelor.common.exceptions.InstanceLockedException;
import bramelor.common.exceptions.RemoteSystemException;
import bramelor.common.exceptions.SystemException;
import bramelor.common.knowledge.FactInstance;
import bramelor.common.knowledge.IPropertyDef;
import bramelor.common.utils.DebugLog;
import bramelor.common.utils.jdomParser;
import bramelor.common.xml.XMLTransformer;
import bramelor.server.dbmap.ClassInfo;
import bramelor.server.dbmap.DataBaseMap;
import bramelor.server.dbmap.Table;
import bramelor.server.ejb.AuxiliarModel;
import bramelor.server.ejb.ConnectionDB;
import bramelor.server.ejb.FactoryConnectionDB;
import bramelor.server.services.FactsAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Runs one replication pass per call to process. With get, it reads one message from SoapSource
 * and sends it to the destination configured for the replicator. Otherwise it reads the pending
 * rows of replica_msg at the origin and forwards each fact to every destination named on it,
 * either by posting to SoapSource or by sending it to the destination server.
 */
public class Replica {


  /**
   * This path is relative to the JBoss folder passed to process. The image folder of a business is
   * this path plus "/" plus its bns, e.g. bns 7 gives ".../userFiles/7".
   */
  public static final String RELATIVE_USERFILES_FOLDER =
    "/server/default/deploy/jbossweb-tomcat55.sar/ROOT.war/dyna/userFiles";


  /** Dada un IndividualData se obtienen los nombres de los ficheros de imagenes que tiene, y se agregan en nombre de producto
    */
  private void getFilesNamesOfIndividualData(Map<String, Set<String>> filesNamesXProd, Set<String> filesNames, Element indivDoc, FactoryConnectionDB fcdb)
    throws NamingException, SQLException {

    ArrayList<Element> aNodes = jdomParser.findElementsByAt(indivDoc, "NEW_FACT", "NAME", "IMAGEN", true);
    for (Element node : aNodes) {
      // PROP must be present and numeric, or parseInt throws NumberFormatException.
      Integer prop = Integer.parseInt(node.getAttributeValue("PROP"));
      String propName = AuxiliarModel.getPropertyName(prop, fcdb);
      // A fact only counts as an image file when its property resolves to "imagen" and its ORDER
      // is "2". If ORDER is missing, equals is called on null and throws.
      if (propName.equals("imagen") &&
        node.getAttributeValue("ORDER").equals(String.valueOf(2))) {

        // es una imagen: se obtiene el nombre del fichero
        String nameFile = node.getText();
        System.out.println("nameFile " + nameFile);

        String refProd;
        // The product reference is the text before the first underscore, so "A12_2.jpg" gives
        // "A12".
        String[] nameSpl = nameFile.split("_");
        refProd = nameSpl[0];

        // si no contiene el caracter "_", el nombre del fichero es el de la ref del producto: se suprime la extension
        if (nameSpl.length == 1) {
          String[] nameSpl2 = refProd.split("\\.");
          refProd = nameSpl2[0];
        }

        Set<String> setName = filesNamesXProd.get(refProd);
        if (setName == null) {
          setName = new HashSet<String>();
          filesNamesXProd.put(refProd, setName);
        }
        // Each name is recorded both under its product and in the flat set. Both are sets, so a
        // repeated name is stored once.
        setName.add(nameFile);
        filesNames.add(nameFile);
      }
    }
  }


  /** Se descartan los nombres de fichero que no quedan dentro de la carpeta indicada
    */
  private void keepFilesInsideFolder(Set<String> filesNames, String folder) throws IOException {
    // Canonical paths resolve "." and ".." and links, so a name such as "../x.jpg" resolves
    // outside the base and is dropped.
    String basePath = new File(folder).getCanonicalPath();
    Iterator<String> it = filesNames.iterator();
    while (it.hasNext()) {
      String name = it.next();
      String filePath = new File(basePath, name).getCanonicalPath();
      // Appending the separator also rejects a sibling folder that only shares the prefix, e.g.
      // ".../70" when the base is ".../7".
      if (!filePath.startsWith(basePath + File.separator)) {
        System.out.println("Fichero fuera de la carpeta de imagenes: " + name);
        // The name is removed through the iterator, because removing it from the set during the
        // loop would throw ConcurrentModificationException.
        it.remove();
      }
    }
  }


  /**
   * Performs one pass. Every connection opened inside the try is released in finally, even when
   * sending fails, and exceptions reach the caller.
   */
  public void process(Integer bnsActual,
                      Integer portActual,
                      String pathJBossActual,
                      String IPOrigin,
                      int bnsOrigin,
                      int portOrigin,
                      String gestor,
                      String origin,
                      int numReplicator,
                      boolean get,
                      boolean post,
                      String pathXsltFile,
                      String user,
                      String pwd,
                      String FTPurl,
                      String FTPuser,
                      String FTPpass) throws Exception {
    if (get) {
      FactoryConnectionDB fcdbDestination = null;
      communicator comDestination = null;
      FactoryConnectionDB fcdbActual = null;
      try {
        String content = SoapSource.getData();

        // Obtencion de documento jdom con el xml recibido correctamente formado para ser utilizado por jdom

        Document indivDoc = jdomParser.readXML(content);


        System.out.println("xml de entrada web " + jdomParser.returnXML(indivDoc));

        // Transformacion del documento recibido con arreglo a la hoja xslt pasada como parametro

        if (pathXsltFile != null) {

          File xsltFile = new File(pathXsltFile);
          indivDoc = XMLTransformer.getTransformedDocument(indivDoc, xsltFile);

          System.out.println("transformado " + jdomParser.returnXML(indivDoc));
        }

        // Obtencion de la conexion de la base de datos actual y de los detalles de conexion del destino (bns,ip,port)

        fcdbActual = AuxiliarDB.setConnection(bnsActual, "localhost", gestor, portActual);
        DataConnection dataConnection =
          AuxiliarDB.getDataConnectionOfDestination(null, numReplicator, fcdbActual);
        int bnsDestination = dataConnection.getBns();
        String IPDestination = dataConnection.getIP();
        int portDestination = dataConnection.getPort();
        int portJBossDestination = dataConnection.getPortJBoss();

        // If the destination is the current local database, the existing factory is reused instead
        // of opening a second one. Both variables then hold it, so finally releases it through
        // both.
        if (bnsActual.equals(bnsDestination) &&
            IPDestination.equals("localhost") &&
            portActual.equals(portDestination)) {
          fcdbDestination = fcdbActual;
        } else {
          fcdbDestination = AuxiliarDB.setConnection(bnsDestination, IPDestination, gestor, portDestination);
        }

        // Obtencion del com que envia el mensaje

        DebugLog debugLogDestination = new DebugLog();
        String urlDestination = "http://" + IPDestination + ":" + portJBossDestination + "/dyna/bin/";
        System.out.println("urlDestination " + urlDestination);
        URL serverURLDestination = new URL(urlDestination);
        comDestination =
          new communicator(null, null, debugLogDestination, serverURLDestination, null, 60000000, 2, bnsDestination, user, pwd, false);

        System.out.println("Creado comDestination");

        // Establecemos la conexion con el servidor
        connection(comDestination);

        // Update ids of table of objects of document, using rdn and interchange with ids used in database

        DataBaseMap dataBaseMap = new DataBaseMap(fcdbDestination, false);
        // This must run before sending. A record known only by rdn takes the tableId the
        // destination already has for that rdn, or a negative id when it has none.
        putTableIds(fcdbDestination, dataBaseMap, indivDoc);

        System.out.println("tras poner tableIds " + jdomParser.returnXML(indivDoc));


        // Nos aseguramos de que el staticMsguid tenga el formato correcto (empezar por '#')
        Element indivElem = indivDoc.getRootElement();
        String msguid = indivElem.getAttributeValue("MSGUID");
        // Origin "A" and MSGUID "15" give "#A15". A missing MSGUID attribute gives "#Anull".
        String staticMsguid = "#" + origin + msguid;
        System.out.println("msguid con el que se envia " + staticMsguid);

        comDestination.setStaticMsguid(staticMsguid);

        comDestination.serverTransitionObject(user, indivDoc, null, null, true, false, false);

        // Confirmation is sent only after serverTransitionObject returns, so no confirmation goes
        // out if sending throws.
        SoapSource.sendConfirm(msguid);


      } finally { // se cierran al final, especialmente la conexion en db

        // Desconexion con el servidor de destino
        if (comDestination != null) {
          disconnection(comDestination);
        }
        System.out.println("libero conexiones");
        if (fcdbActual != null) {
          fcdbActual.removeConnections();
          fcdbActual = null;
        }
        if (fcdbDestination != null) {
          fcdbDestination.removeConnections();
          fcdbDestination = null;
        }
      }

    } else {
      communicator comDestination = null;
      FactoryConnectionDB fcdbOrigin = AuxiliarDB.setConnection(bnsOrigin, IPOrigin, gestor, portOrigin);

      // se establece la conexion con la base de datos actual pedida
      FactoryConnectionDB fcdbActual = null;
      if (bnsActual.equals(bnsOrigin) &&
          IPOrigin.equals("localhost") &&
          portActual.equals(portOrigin)) {
        // Both variables hold the same factory here, and finally releases it through each of them.
        fcdbActual = fcdbOrigin; // se esta replicando en la misma base de datos origen
      } else {
        fcdbActual = AuxiliarDB.setConnection(bnsActual, "localhost", gestor, portActual);
      }

      // Only rows with autonum above this value are read below.
      int maxId = AuxiliarDB.getMaxEnviadoReplica(numReplicator, fcdbActual);

      String sql = "SELECT autonum, msguid, content FROM replica_msg where autonum>" + maxId;

      ConnectionDB conDB = fcdbOrigin.createConnection(true);
      Statement st = null;
      ResultSet rs = null;
      try {
        Connection con = conDB.getBusinessConn();
        st =
          con.createStatement();
        System.out.println(sql);
        rs = st.executeQuery(sql);
        boolean entra = false;
        while (rs.next()) {
          // entra is used only to log the case where no row is pending.
          entra = true;
          int autonum = rs.getInt(1);
          String msguid = rs.getString(2);
          String content = rs.getString(3);

          System.out.println("autonum " + autonum + ", msguid " + msguid);

          // Obtencion de documento jdom con el xml recibido correctamente formado para ser utilizado por jdom

          Document indivDoc = jdomParser.readXML(content);

          System.out.println("facts de entrada " + jdomParser.returnXML(indivDoc));

          // The facts of the row are split by destination, and each destination receives only its
          // own facts.
          HashMap<String, IndividualData> destinationAndFacts =
            getFactsOfDestination(indivDoc, numReplicator, fcdbActual);
          for (String destination : destinationAndFacts.keySet()) {
            System.out.println("destination " + destination);

            IndividualData dIndiv = destinationAndFacts.get(destination);
            Element indiv = dIndiv.toElement();

            System.out.println("facts to send " + jdomParser.returnXML(indiv));

            // Obtencion de los detalles de conexion del destino (bns,ip,port)

            DataConnection dataConnection =
              AuxiliarDB.getDataConnectionOfDestination(destination, numReplicator, fcdbActual);
            int bnsDestination = dataConnection.getBns();
            String IPDestination = dataConnection.getIP();
            int portJBossDestination = dataConnection.getPortJBoss();

            // Se envian o se obtienen las imagenes si se configuro el FTP
            if (FTPurl != null && FTPuser != null && FTPpass != null) {
              // When the current database is the origin, images are uploaded from its folder.
              // Otherwise they are downloaded into it. Both branches use pathJBossActual and
              // bnsActual.
              if (bnsActual.equals(bnsOrigin) &&
                  IPOrigin.equals("localhost") &&
                  portActual.equals(portOrigin)) {
                Map<String, Set<String>> filesNamesXProd = new HashMap<String, Set<String>>();
                Set<String> filesNames = new HashSet<String>();
                getFilesNamesOfIndividualData(filesNamesXProd, filesNames, indiv, fcdbActual);
                String pathImagesJBossOrigin = pathJBossActual + RELATIVE_USERFILES_FOLDER + "/" + bnsActual;
                // Only names that resolve inside the image folder reach FTP.
                keepFilesInsideFolder(filesNames, pathImagesJBossOrigin);
                if (filesNames.size() > 0) {
                  FTPConnector ftpC = new FTPConnector(FTPurl, FTPuser, FTPpass);
                  ftpC.sendFiles(filesNames, pathImagesJBossOrigin);
                } else {
                  System.out.println("No hay im\u00e1genes en esta r\u00e9plica");
                }

              } else {
                Map<String, Set<String>> filesNamesXProd = new HashMap<String, Set<String>>();
                Set<String> filesNames = new HashSet<String>();
                getFilesNamesOfIndividualData(filesNamesXProd, filesNames, indiv, fcdbActual);
                String pathImagesJBossDestination = pathJBossActual + RELATIVE_USERFILES_FOLDER + "/" + bnsActual;
                keepFilesInsideFolder(filesNames, pathImagesJBossDestination);
                if (filesNames.size() > 0) {
                  FTPConnector ftpC = new FTPConnector(FTPurl, FTPuser, FTPpass);
                  ftpC.getFiles(filesNames, pathImagesJBossDestination);
                } else {
                  System.out.println("No hay im\u00e1genes en esta r\u00e9plica");
                }

              }

            }

            // With post, the facts become data XML using the origin's map and are posted to
            // SoapSource. Without post, they go straight to the destination server.
            if (post) {
              Document dataDocument = new Document(indiv);
              DataBaseMap dataBaseMap = new DataBaseMap(fcdbOrigin, false);
              Document dataXMLAdapted = FactsAdapter.factsXMLToDataXML(dataBaseMap, dataDocument);
              // The origin's rdns replace the tableIds here, which is the reverse of putTableIds
              // on the get side.
              putRdns(fcdbOrigin, dataBaseMap, dataXMLAdapted);
              String dataXMLAdaptedStr = jdomParser.returnXML(dataXMLAdapted);
              System.out.println("xml to send tras poner rdns " + dataXMLAdaptedStr);

              // The stylesheet runs after rdns are set, so it sees rdn and no tableId.
              if (pathXsltFile != null) {
                // Transformamos con la hoja xslt que usaba el get
                File xsltFile = new File(pathXsltFile);
                dataXMLAdapted = XMLTransformer.getTransformedDocument(dataXMLAdapted, xsltFile);
                dataXMLAdaptedStr = jdomParser.returnXML(dataXMLAdapted);
                System.out.println("transformado " + dataXMLAdaptedStr);
              }

              SoapSource.postData(dataXMLAdaptedStr);

            } else {
              // Obtencion del com que envia el mensaje

              DebugLog debugLogDestination = new DebugLog();
              String urlDestination = "http://" + IPDestination + ":" + portJBossDestination + "/dyna/bin/";
              System.out.println("urlDestination " + urlDestination);
              URL serverURLDestination = new URL(urlDestination);
              comDestination =
                new communicator(null, null, debugLogDestination, serverURLDestination, null, 60000000, 2, bnsDestination, user, pwd, false);

              System.out.println("Creado comDestination");

              // Establecemos la conexion con el servidor
              connection(comDestination);


              // Nos aseguramos de que el staticMsguid tenga el formato correcto (empezar por '#')
              String staticMsguid = "#" + origin + msguid;

              comDestination.setStaticMsguid(staticMsguid);

              comDestination.serverTransitionObject(null, user, dIndiv, null, true, true);
              disconnection(comDestination);
              comDestination = null;

            }


          }
          // A row is marked as sent only after all of its destinations were handled. An exception
          // before this line leaves the row unmarked.
          AuxiliarDB.addEnviadoReplica(autonum, msguid, numReplicator, fcdbActual);
        }
        if (!entra) {
          System.out.println("No se replica: no hay datos a replicar");
        }

      } finally { // se cierran al final, especialmente la conexion en db
        // The result set and statement are closed before their connection factory is released.
        if ( rs != null ) {
          rs.close();
        }
        if ( st != null ) {
          st.close();
        }
        // Desconexion con el servidor de destino
        if (comDestination != null) {
          disconnection(comDestination);
        }
        System.out.println("libero conexiones");
        if (fcdbOrigin != null) {
          fcdbOrigin.removeConnections();
          fcdbOrigin = null;
        }
        if (fcdbActual != null) {
          fcdbActual.removeConnections();
          fcdbActual = null;
        }
      }
    }


  }

  private void putTableIds(FactoryConnectionDB fcdbDestination,
                           DataBaseMap dataBaseMap,
                           Document indivDoc) throws DataErrorException, SQLException, NamingException {
    // los registros sin tableId reciben ids negativos, decrecientes desde -1
    int contIdoNeg = -1;

    // The root must have an "objects" child, or getChildren is called on null.
    Element rootElement = indivDoc.getRootElement();
    Element objectsElement = rootElement.getChild("objects");
    List<Element> children = objectsElement.getChildren();

    putTableIdsChildren(children, contIdoNeg, fcdbDestination, dataBaseMap);
  }


  /** Se propagan los ids de tabla a los hijos
    */
  private int putTableIdsChildren(List<Element> children,
                                   int contIdoNeg,
                                   FactoryConnectionDB fcdbDestination,
                                   DataBaseMap dataBaseMap) throws DataErrorException, SQLException, NamingException {
    // Elements without id_node are skipped together with their whole subtree, since recursion
    // happens only below a node. The counter is returned so that the next siblings go on from it.
    if (children == null) {
      return contIdoNeg;
    }
    for (Element childElement : children) {
      Attribute idNodeAttribute = childElement.getAttribute("id_node");
      // no es un nodo
      if (idNodeAttribute == null) {
        continue;
      }


      String tableId = childElement.getAttributeValue("tableId");
      // A node that already has a tableId keeps it unchanged, but its children are still visited.
      if (tableId == null) { // en otro caso no hay que hacer nada
        String rdn = childElement.getAttributeValue("rdn");
        if (rdn != null) { // el registro tiene rdn
          String className = childElement.getName();
          ClassInfo classInfo = dataBaseMap.getClass(className);
          if (classInfo == null) {
            throw new DataErrorException("No se ha encontrado la clase representada por el nombre " + className);
          }
          Table table = dataBaseMap.getTable(classInfo.getIdto());

          // miro a ver si hay en db un registro con ese rdn
          Integer tableIdDB = AuxiliarDB.getTableIdOfRdn(fcdbDestination, table.getName(), rdn);

          // A matched rdn is replaced by the destination's tableId. An unmatched rdn stays on the
          // node next to a negative id.
          if (tableIdDB != null) { // si existe se le utiliza su tableId y se elimina el rdn
            childElement.setAttribute("tableId", String.valueOf(tableIdDB));
            childElement.removeAttribute("rdn");
          } else { // si no existe se le pone un id negativo
            childElement.setAttribute("tableId", String.valueOf(contIdoNeg));
            // Negative ids count down from -1 in document order, e.g. the first two unmatched
            // nodes get -1 and -2.
            contIdoNeg--;
          }
        } else { // si no tiene rdn se pone un id negativo
          childElement.setAttribute("tableId", String.valueOf(contIdoNeg));
          contIdoNeg--;
        }
      }

      List<Element> myChildren = new LinkedList<Element>(childElement.getChildren());
      contIdoNeg = putTableIdsChildren(myChildren, contIdoNeg, fcdbDestination, dataBaseMap);
    }
    return contIdoNeg;
  }

  private void putRdns(FactoryConnectionDB fcdbDestination,
                       DataBaseMap dataBaseMap,
                       Document indivDoc) throws DataErrorException, SQLException, NamingException {
    Element rootElement = indivDoc.getRootElement();
    Element objectsElement = rootElement.getChild("objects");
    List<Element> children = objectsElement.getChildren();

    putRdnsChildren(children, fcdbDestination, dataBaseMap);
  }


  /** Se ponen los rdn a los hijos y se les quita el id de tabla
    */
  private void putRdnsChildren(List<Element> children,
                               FactoryConnectionDB fcdbDestination,
                               DataBaseMap dataBaseMap) throws DataErrorException, SQLException, NamingException {
    if (children == null) {
      return;
    }
    for (Element childElement : children) {
      Attribute idNodeAttribute = childElement.getAttribute("id_node");
      // no es un nodo
      if (idNodeAttribute == null) {
        continue;
      }
      String rdn = childElement.getAttributeValue("rdn");
      if (rdn == null) { // en otro caso no hay que hacer nada
        String tableId = childElement.getAttributeValue("tableId");
        if (tableId != null) { // el registro tiene id
          String className = childElement.getName();
          ClassInfo classInfo = dataBaseMap.getClass(className);
          if (classInfo == null) {
            throw new DataErrorException("No se ha encontrado la clase representada por el nombre " + className);
          }
          Table table = dataBaseMap.getTable(classInfo.getIdto());

          // se obitene del registro el rdn
          String rdnDB = AuxiliarDB.getRdnOfTableId(fcdbDestination, table.getName(), Integer.parseInt(tableId));

          // se pone el rdn al indivduo si tiene rdn en db
          if (rdnDB != null) {
            childElement.setAttribute("rdn", rdnDB);
          }
        }
      }
      // tableId is removed from every node, so the output identifies records only by rdn. A node
      // whose tableId has no rdn in the database is left with neither.
      childElement.removeAttribute("tableId");

      List<Element> myChildren = new LinkedList<Element>(childElement.getChildren());
      putRdnsChildren(myChildren, fcdbDestination, dataBaseMap);
    }
  }


  /**
    * Method used for achieve connection in Dyna server
    * @param com Communicator object used in communication
    */
  private void connection(communicator com) throws Exception {

    message eRes;
    // Connection with server
    eRes = com.serverLogin(true);

    if (eRes == null) {
      throw new CommunicationException("No se ha producido ninguna respuesta desde el servidor");
    } else if (!eRes.getSuccess()) {
      throw new CommunicationException("Usuario o password incorrecto");
    }
  }


  /**
    * Metodo que realiza la desconexion con el servidor Dyna.
    * @param com Objeto transmisor utilizado.
    */
  private void disconnection(communicator com) throws SystemException, RemoteSystemException, CommunicationException, InstanceLockedException {
    com.serverDisconnection(com.getUser()); //Metodo que realiza la desconexion con el servidor
  }




  /**
   * Groups facts by destination. A fact with no destination is dropped. "*" expands to all
   * destinations of the replicator, looked up at most once per call. A comma list such as "B,C"
   * puts one copy under "B" and one under "C".
   */
  private HashMap<String, IndividualData> getFactsOfDestination(Document factsDoc, int numReplicator, FactoryConnectionDB fcdbActual)
    throws SQLException, NamingException {
    Element factsElem = factsDoc.getRootElement();
    ArrayList<IPropertyDef> aipd = messageFactory.buildIPropertyDef(factsElem).getAIPropertyDef();

    HashMap<String, IndividualData> destinationAndFacts = new HashMap<String, IndividualData>();

    String allDestination = null;
    HashSet<String> allDestinationSet = new HashSet<String>();

    for (IPropertyDef ipd : aipd) {
      System.out.println("ipd " + ipd);

      String destinationSystem = ipd.getDestinationSystem();
      if (destinationSystem != null) {

        if (destinationSystem.equals("*")) { // se coge el allDestination calculado

          if (allDestination == null) {
            allDestination = AuxiliarDB.getAllDestination(fcdbActual, numReplicator, allDestinationSet);
          }
          destinationSystem = allDestination;
        }


        // Parts are not trimmed, so "B, C" produces the key " C".
        String[] destinationSpl = destinationSystem.split(",");
        for (String destination : destinationSpl) {
          // se clona el hecho para quitarle el destino sin modificar el original
          FactInstance instance = ((FactInstance)ipd).clone();
          instance.setDestinationSystem(null);

          IndividualData iData = destinationAndFacts.get(destination);
          if (iData == null) {
            ArrayList<IPropertyDef> aipdT = new ArrayList<IPropertyDef>();
            iData = new IndividualData(aipdT, null);
            destinationAndFacts.put(destination, iData);
          }
          ArrayList<IPropertyDef> aipdT = iData.getAIPropertyDef();
          System.out.println("ipdT " + instance);
          aipdT.add(instance); // insertado del elemento clonado sin destino
        }
      }
    }
    return destinationAndFacts;
  }

}
