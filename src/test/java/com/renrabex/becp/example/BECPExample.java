/*
 * Initializes from the file named by the first argument, or from becp.properties, and exits with
 * status 1 on failure. It then sends one OPCB000002 query for a single account and prints the JSON
 * reply.
 */
package com.renrabex.becp.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renrabex.becp.netpay.BSZBECPClient;

/**
 * 示例：读取 becp.properties 初始化接口，发送一笔账户查询交易并打印返回
 */
public class BECPExample {

	public static void main(String[] args) {
		BSZBECPClient client = new BSZBECPClient();
		if (client.initialize(args.length > 0 ? args[0] : "becp.properties") != 0) {
			System.exit(1);
		}
		Map<String, Object> account = new HashMap<String, Object>();
		account.put("ACCT_NO", "6220000000000001");
		List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
		accounts.add(account);

		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("SERVICE_CODE", "OPCB000002");
		// The current time in milliseconds gives each run a different sequence number.
		bodyMap.put("CONSUMER_SEQ_NO", "SEQ" + System.currentTimeMillis());
		bodyMap.put("HOST_NO", "H0001");
		bodyMap.put("ACCT_ARRAY", accounts);
		System.out.println(client.sendAndReceive(bodyMap));
	}
}
