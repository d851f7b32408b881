/*
 * Lists the EULA asset folder, which holds two files, compared as a set so their order does not
 * matter; a folder that does not exist counts 0.
 */
package jp.co.velralio.tinyboard;

import static org.junit.Assert.assertEquals;

import java.util.Set;

import org.junit.Test;

public class FileManagerTest extends AppTestBase {
	@Test
	public void listsAnAssetDirectory() throws Exception {
		start();
		assertEquals(2, FileManager.openDirectory("EULA"));
		assertEquals(Set.of("eula_en.txt", "eula_jp.txt"), Set.of(FileManager.getFileName(0), FileManager.getFileName(1)));
		FileManager.closeDirectory();

		assertEquals(0, FileManager.openDirectory("NoSuchDirectory"));
	}
}
