/*
 * Command-line entry point: reads origin, destination, ip, bns, database port, gestor and JBoss
 * port from args, runs ImportImages with fixed credentials, and exits with status 1 on any
 * exception from it.
 */
package bramelor.replicatorMsg.images;

import java.io.File;

public class Main {


	public static void main(String[] args) {
		// Missing arguments or non-numeric ports throw here, outside the try, so the catch below
		// does not handle them.
		String pathOrigin = args[0];
		String pathDestination = args[1];
		String ip = args[2];		
		System.out.println(ip);		
		int bns = Integer.parseInt(args[3]);
		System.out.println(bns);
		int port = Integer.parseInt(args[4]);
		System.out.println(port);
		String gestor = args[5];
		System.out.println(gestor);
		int portJBoss = Integer.parseInt(args[6]);		
		System.out.println(portJBoss);
		
		String user= "importador_images";
		String pwd = "<PASSWORD>";
		// Each bns gets its own subfolder: "/img" with bns 5 becomes "/img/5" (the platform's separator).
		pathDestination = pathDestination+File.separator+bns;
		try{
			ImportImages importer = new ImportImages();
			importer.process(pathOrigin,pathDestination,bns, ip, gestor,port, portJBoss,user,pwd);
		}catch(Exception e){
			System.out.println("EXCEP:" + e.getClass() + " mensaje:" + e.getMessage() + "\n");
			e.printStackTrace();		
			System.exit(1);
		}
	}
}
