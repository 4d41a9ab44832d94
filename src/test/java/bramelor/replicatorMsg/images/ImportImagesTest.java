package bramelor.replicatorMsg.images;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import bramelor.common.exceptions.DataErrorException;
import bramelor.replicatorMsg.TestEnv;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** A folder of images becomes one server message, then is copied. */
public class ImportImagesTest {

  @Before
  public void setUp() throws Exception {
    TestEnv.startStandIn();
    // A12 has image 1 stored as A12_old.jpg, B7 has none, C3 has image 1 stored as C3.jpg
    TestEnv.createDatabase("postgresql", 1,
      "INSERT INTO \"género\" VALUES (5, 'A12'), (6, 'B7'), (8, 'C3')",
      "INSERT INTO imagen VALUES (50, 'i50', 5, 1), (80, 'i80', 8, 1)",
      "INSERT INTO \"imagen#imagen\" VALUES (50, 'A12_old.jpg'), (80, 'C3.jpg')");
  }

  /** The dataproperty of the element, as "property value action". */
  static String dataProperty(Element elem) {
    Element dataProperty = elem.getChild("dataproperty");
    return dataProperty.getAttributeValue("property") + " " + dataProperty.getAttributeValue("value") + " " + dataProperty.getAttributeValue("action");
  }

  /** Runs the importer in its own JVM on bns1 and the stand-in; its exit status. */
  static int runMain(String pathOrigin, String pathDestination) throws Exception {
    Process main = TestEnv.start("bramelor.replicatorMsg.images.Main", pathOrigin, pathDestination, "localhost", "1", "5432", "postgresql",
      String.valueOf(TestEnv.standInPort));
    main.getInputStream().transferTo(System.out);
    return main.waitFor();
  }

  @Test
  public void importSendsNewAndReplacedImagesThenCopiesTheFiles() throws Exception {
    File folder = Files.createTempDirectory("images").toFile();
    // Z9 has no row in género: skipped, the others go on
    String[] files = {"A12.jpg", "A12_x-2.jpg", "B7_y-1.jpg", "C3.jpg", "Z9.jpg"};
    for (String name : files) {
      Files.writeString(new File(folder, name).toPath(), name);
    }
    File destination = Files.createTempDirectory("destination").toFile();
    new File(destination, "1").mkdir();

    assertEquals(0, runMain(folder.getPath(), destination.getPath()));

    List<org.jdom.Document> received = TestEnv.standInFiles("received");
    assertEquals(1, received.size());
    Element msg = received.get(0).getRootElement();
    assertEquals("importador_images", msg.getAttributeValue("user"));
    // image 1 of A12 replaced: a del of the old name, then a set to the new one; C3.jpg unchanged: nothing;
    // new images, numbered from their names, under their GÉNERO with their own negative ids
    List<String> replaced = new ArrayList<String>();
    Map<String, Element> newImages = new HashMap<String, Element>();
    for (Object object : msg.getChild("datos").getChild("objects").getChildren()) {
      Element elem = (Element) object;
      if (elem.getName().equals("GÉNERO")) {
        newImages.put(elem.getAttributeValue("tableId"), elem.getChild("IMAGEN"));
      } else {
        replaced.add(elem.getName() + " " + elem.getAttributeValue("tableId") + " " + elem.getAttributeValue("action") + " " + dataProperty(elem));
      }
    }
    assertEquals(Arrays.asList("IMAGEN 50 del imagen A12_old.jpg del", "IMAGEN 50 set imagen A12.jpg new"), replaced);
    assertEquals(Arrays.asList("5", "6"), Arrays.asList(newImages.keySet().stream().sorted().toArray()));
    assertEquals("2 imágenes new imagen A12_x-2.jpg new", newImages.get("5").getAttributeValue("número") + " " + newImages.get("5").getAttributeValue("property")
      + " " + newImages.get("5").getAttributeValue("action") + " " + dataProperty(newImages.get("5")));
    assertEquals("1 imagen B7_y-1.jpg new", newImages.get("6").getAttributeValue("número") + " " + dataProperty(newImages.get("6")));
    for (Element imagen : newImages.values()) {
      assertEquals("&id" + imagen.getAttributeValue("tableId") + "&", imagen.getAttributeValue("rdn"));
    }
    assertNotEquals(newImages.get("5").getAttributeValue("tableId"), newImages.get("6").getAttributeValue("tableId"));

    String[] copied = new File(destination, "1").list();
    Arrays.sort(copied);
    assertArrayEquals(files, copied);
    assertEquals("A12_x-2.jpg", Files.readString(new File(destination, "1/A12_x-2.jpg").toPath()));
  }

  @Test
  public void aPathThatIsNotAFolderIsRefused() throws Exception {
    File file = File.createTempFile("image", ".jpg");
    assertThrows(DataErrorException.class, () -> new ImportImages().process(file.getPath(), file.getPath(), 1, "localhost", "postgresql", 5432,
      TestEnv.standInPort, "importador_images", "<PASSWORD>"));
    assertEquals(1, runMain(file.getPath(), file.getPath()));
    assertEquals(0, TestEnv.standInFiles("received").size());
  }
}
