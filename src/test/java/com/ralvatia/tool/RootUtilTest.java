/*
 * Runs the root helper's commands through su and checks their effects on a temporary folder or
 * their returned output. Files made by background commands are polled for up to ten seconds, and
 * calls that might block run on a separate thread with a 20-second limit.
 */
package com.ralvatia.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void awaitFile(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(file + " was not made", file.exists());
	}

	/** Runs call on its own thread and fails if it takes over 20 seconds. */
	private static String within(Callable<String> call) throws Exception {
		FutureTask<String> task = new FutureTask<String>(call);
		new Thread(task).start();
		// A timeout here turns a reader stuck on a full pipe into a failure instead of a hung run.
		return task.get(20, TimeUnit.SECONDS);
	}

	@Test
	public void rootChecksPassWhenSuGrantsShell() {
		assertTrue(RootUtil.upgradeRootPermission());
		assertTrue(RootUtil.getRootPermission());
	}

	@Test
	public void execRunsPlainCommandInBackground() throws Exception {
		File made = new File(tmp.getRoot(), "made");
		// The child count taken before exec lets the loop below wait up to ten seconds for the su
		// process to exit.
		long children = ProcessHandle.current().children().count();
		assertTrue(RootUtil.exec("touch " + made));
		awaitFile(made);
		for (int i = 0; i < 100 && ProcessHandle.current().children().count() > children; i++) {
			Thread.sleep(100);
		}
		assertTrue("su is left running", ProcessHandle.current().children().count() <= children);
	}

	@Test
	public void execBatchShell1ReturnsStdoutThenStderr() throws Exception {
		String dir = tmp.getRoot().getPath();
		// Standard output, pwd's directory, comes before standard error, e; the bare echo adds no
		// line to the expected text.
		assertEquals(dir + "\ne\n", RootUtil.g_execBatchShell1(new String[] {"cd " + dir, "echo e >&2", "echo", "pwd"}));
	}

	@Test
	public void largeStderrDoesNotHangTheReaders() throws Exception {
		// Ten thousand stderr lines after one stdout line, so both streams must be read without
		// one blocking the other.
		final String cmd = "echo out; for i in $(seq 10000); do echo warning $i >&2; done";
		String batch = within(() -> RootUtil.g_execBatchShell1(new String[] {cmd}));
		assertTrue(batch.startsWith("out\nwarning 1\n") && batch.endsWith("\nwarning 10000\n"));
		assertEquals(batch, within(() -> RootUtil.execShellStr(cmd)));
	}

	@Test
	public void longLivedShellKeepsStateBetweenCalls() throws Exception {
		// The cd given in one call changes where the later touch commands make a and b, showing
		// all three calls share one shell.
		RootUtil.g_execBatchShell(new String[] {"cd " + tmp.getRoot()});
		RootUtil.execBatchShell(new String[] {"touch a"});
		RootUtil.g_execLineShell("touch b");
		awaitFile(new File(tmp.getRoot(), "a"));
		awaitFile(new File(tmp.getRoot(), "b"));
	}

	@Test
	public void execShellStrRunsThroughSuC() {
		String dir = tmp.getRoot().getPath();
		assertEquals(dir + "\ne\n", RootUtil.execShellStr("cd " + dir + "; echo e >&2; pwd"));
	}
}
