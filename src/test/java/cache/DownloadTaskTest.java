/*
 * Checks the equality of DownloadTask, built by task() from a TaskInfo holding only a URL and a
 * file path.
 */
package cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class DownloadTaskTest {
	private static DownloadTask task(String url, String path) {
		TaskInfo info = new TaskInfo();
		info.url = url;
		info.filePath = path;
		return new DownloadTask(null, info);
	}

	/** Queue look-ups and duplicate removal rest on equals: URL and file together. */
	@Test
	public void tasksAreEqualByUrlAndFile() {
		assertEquals(task("http://a/x", "/tmp/x"), task("http://a/x", "/tmp/x"));
		assertNotEquals(task("http://a/x", "/tmp/x"), task("http://a/y", "/tmp/x"));
		assertNotEquals(task("http://a/x", "/tmp/x"), task("http://a/x", "/tmp/y"));
		DownloadTask blank = task(null, "/tmp/x");
		// The test requires a task with a null URL to be unequal even to itself.
		assertFalse(blank.equals(blank));
	}
}
