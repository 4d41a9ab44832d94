package bramelor.replicatorMsg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.Set;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A single FTPClient is reused by every call, and each public method opens and closes its own
 * connection. Calls on one instance must not overlap, because each getFiles or sendFiles also
 * replaces pathLocal.
 */
public class FTPConnector {

	private String url = "updates.example";
	private String user = "XXX";

	private String pass = "YYY";

	private FTPClient ftpClient;


	private File pathLocal;

	public FTPConnector(String url, String user, String pass) {
		super();
		this.url = url;
		this.user = user;
		this.pass = pass;
		this.ftpClient = new FTPClient();
	}

	/**
	 * Applied only after login. 180000 ms gives a three-minute read timeout. Binary type keeps
	 * file bytes unchanged instead of converting line endings; stream mode sends them as they are.
	 */
	private void options() throws IOException{
		this.ftpClient.enterLocalPassiveMode();
		this.ftpClient.setSoTimeout(180000);
		this.ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
		this.ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
	}

	public boolean getFiles(Set<String> filesNames, String pathLocal){
		boolean ok = true;
		this.pathLocal = new File(pathLocal);

		try {
			
			System.out.println("[FTPCONNECTOR Info] Se procede a conectar con el Servidor");
			// The connect timeout must be set before connect() for it to apply.
			ftpClient.setConnectTimeout(5000);
			ftpClient.connect(this.url);
			// comprobamos si hemos podido conectar con el servidor , con otros
			// métodos podriamos extraer mas información de la respuesta del
			// servidor eg: port, name , by default es el puerto 21
			int reply = ftpClient.getReplyCode();
			// The server greeting must be a positive reply before login is tried.
			if (!FTPReply.isPositiveCompletion(reply)) {
				System.err
						.println("[CONNECTION Error] El servidor ha rechazado la conexión");
				ftpClient.disconnect();
				return false;
			}

			System.out.println("[FTPCONNECTOR Info] Se procede a identificarse");
			boolean logged = ftpClient.login(this.user, this.pass);
			// Early returns still pass through finally, so the connection is closed on every path.
			if (!logged) {
				System.out.println("No hemos podido identificarnos correctamente y salimos.");
				return false;
			}else{
				System.out.println("[FTPCONNECTOR Info] Nos hemos identificado de manera correcta y se procede a comprobar los ficheros del servidor.");
			}

			// una vez autentificados bajamos cada uno de los ficheros
			this.options();
			System.out.println("[FTPCONNECTOR Info] Comprobamos los ficheros que se encuentran bajo la carpeta remota");
			// ok starts true, so the result is the download result.
			ok = ok && this.downloadImagesFiles(filesNames);
			// Cerramos la sesión y nos vamos.
			ftpClient.logout();

		} catch (SocketException e) {
			System.out.println("Error al intentar conectar con el servidor de actualizaciones");
			return false;
		} catch (IOException e) {
			System.out.println("Error al intentar listar los ficheros del directorio celop del servidor");
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				System.err.println("[CONNECTION Error] Error al intentar desconectar.");
				e.printStackTrace();
			}
		}

		return ok;

	}
	
	private boolean downloadImagesFiles(Set<String> filesNames) {
		boolean ok = true;
		// obtenemos los ficheros del directorio remoto actual

		try {
			// Lists the current remote directory after login. Requested names that are not present
			// remotely are skipped silently and do not make the result false.
			FTPFile[] imagesFiles =ftpClient.listFiles();

			// bajamos cada uno de ellos
			System.out.println("[FTPCONNECTOR Info] Se han encontrado " + imagesFiles.length);
			for (FTPFile ftpFile : imagesFiles) {
				String fileName = ftpFile.getName();
				// solo se bajan los ficheros que están en la lista pedida
				if (filesNames.contains(fileName)){
					File file = new File(pathLocal, fileName);
					// The call comes before && ok so every matching file is still tried after an
					// earlier failure.
					ok = this.downloadFile(fileName, file) && ok;
				}
			}


		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error de entrada/salida mientras se trabajaba con los ficheros");
			ok = false;
		}
		return ok;
	}

	/**
	 * remotePath is relative to the current remote directory. The local file is created or
	 * truncated before the transfer, so a failed transfer can leave an empty or partial file.
	 */
	private boolean downloadFile(String remotePath, File localFile) {
		System.out.println("[FTPCONNECTOR Info] Se va a descargar el fichero " + remotePath);
		boolean ok = true;
		try (BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(localFile))) {
			ok = ftpClient.retrieveFile(remotePath, outputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ok = false;
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}

		if (!ok) {
			System.out.println("Error en la descarga del fichero "
					+ localFile.getAbsolutePath());
		}

		return ok;
	}
	
	public boolean sendFiles(Set<String> filesNames, String pathLocal){
		boolean ok = true;
		this.pathLocal = new File(pathLocal);

		try {
			
			System.out.println("[FTPCONNECTOR Info] Se procede a conectar con el Servidor");
			ftpClient.setConnectTimeout(5000);
			ftpClient.connect(this.url);
			// comprobamos si hemos podido conectar con el servidor , con otros
			// métodos podriamos extraer mas información de la respuesta del
			// servidor eg: port, name , by default es el puerto 21
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				System.err
						.println("[CONNECTION Error] El servidor ha rechazado la conexión");
				ftpClient.disconnect();
				return false;
			}
			
			System.out.println("[FTPCONNECTOR Info] Se procede a identificarse");
			boolean logged = ftpClient.login(this.user, this.pass);
			if (!logged) {
				System.out.println("No hemos podido identificarnos correctamente y salimos.");
				return false;
			}else{
				System.out.println("[FTPCONNECTOR Info] Nos hemos identificado de manera correcta y se procede a comprobar los ficheros del servidor.");
			}

			// una vez autentificados subimos cada uno de los ficheros
			this.options();
			System.out.println("[FTPCONNECTOR Info] Comprobamos los ficheros que se encuentran bajo la carpeta local");
			ok = ok && this.uploadImagesFiles(filesNames);
			// Cerramos la sesión y nos vamos.
			ftpClient.logout();

		} catch (SocketException e) {
			System.out.println("Error al intentar conectar con el servidor de actualizaciones");
			return false;
		} catch (IOException e) {
			System.out.println("Error al intentar listar los ficheros del directorio celop del servidor");
			return false;
		} finally {
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				System.err.println("[CONNECTION Error] Error al intentar desconectar.");
				e.printStackTrace();
			}
		}

		return ok;

	}

	private boolean uploadImagesFiles(Set<String> filesNames) {
		boolean ok = true;
		// obtenemos los ficheros del directorio local
		File[] imagesFiles =this.pathLocal.listFiles();
		// listFiles returns null when the directory is missing or unreadable. An empty directory
		// yields true.
		if (imagesFiles == null) {
			// el directorio local no existe o no se puede leer
			return false;
		}

		// subimos cada uno de ellos
		System.out.println("[FTPCONNECTOR Info] Se han encontrado " + imagesFiles.length + " en " + this.pathLocal);
		for (File file : imagesFiles) {
			String fileName = file.getName();
			// solo se suben los ficheros que están en la lista pedida
			if (filesNames.contains(fileName)){
				// uploadFile is evaluated first so one failed upload does not stop the remaining
				// ones.
				ok = this.uploadFile(fileName, file) && ok;
			}
		}


		return ok;
	}

	private boolean uploadFile(String remotePath, File localFile) {
		System.out.println("[FTPCONNECTOR Info] Se va a subir el fichero " + remotePath);
		boolean ok = true;
		try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(localFile))) {
			// The file is stored under its bare name in the current remote directory.
			ok = ftpClient.storeFile(remotePath, inputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ok = false;
		} catch (IOException e) {
			e.printStackTrace();
			ok = false;
		}

		if (!ok) {
			System.out.println("Error en la subida del fichero "
					+ localFile.getAbsolutePath());
		}

		return ok;
	}
	
	/**
	 * Only checks that a connection can be opened. The reply code is not checked and no login is
	 * attempted.
	 */
	public boolean tryConnection(){
		try {
			ftpClient.connect(this.url);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally{
			try {
				ftpClient.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
		
	}

}
