/*
 * Writes the given lines to becp.properties in the folder, one per line in UTF-8, replacing any
 * earlier file, and returns its path.
 */
package com.renrabex.becp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import com.renrabex.becp.signature.BSZBCEPSetting;

/**
 * 测试用配置文件：写入临时目录，并清除 BSZBCEPSetting 的初始化状态
 */
class TestSettings {

	static String write(File dir, String... lines) throws IOException {
		// Cleared first so that the next initialize reads the new file.
		BSZBCEPSetting.isAPIInitialize = false;
		File file = new File(dir, "becp.properties");
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file.getPath();
	}
}
