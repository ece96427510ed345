package xdbc.trans.engine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs a flow file and prints its result: java xdbc.trans.engine.RunFlow flow.xmt [limit]
 */
public class RunFlow {
	public static void main(String[] args) throws Exception {
		String xmt = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8);
		OperationEngineXBUS engine = new OperationEngineXBUS(xmt);
		// Without a second argument no limit applies. The flow file is read as UTF-8.
		int limit = args.length > 1 ? Integer.parseInt(args[1]) : Integer.MAX_VALUE;
		System.out.println(engine.doOperation(limit));
	}
}
