/*
 * Exits with status 2 when no URL is given; otherwise the fetch finishes and prints before any
 * command runs, as both calls are synchronous on the main thread.
 */
import com.ralvatia.net.http.HttpClient;
import com.ralvatia.tool.RootUtil;

import java.util.Arrays;

/**
 * Fetches the URL given first on the command line and prints its body, then runs the remaining
 * arguments as commands in one su shell and prints their output.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Example URL [COMMAND ...]");
			System.exit(2);
		}
		System.out.print(HttpClient.httpGetSync(args[0], null));
		// With only the URL given, copyOfRange(args, 1, 1) passes an empty array to the batch
		// call.
		System.out.print(RootUtil.g_execBatchShell1(Arrays.copyOfRange(args, 1, args.length)));
	}
}
