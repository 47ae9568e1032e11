/*
 * Sends HTTP POST requests and collects the replies in several forms: raw bytes decoded with the
 * platform charset, UTF-8 JSON, serialized Java maps answered in GBK, and downloads streamed into
 * a new single-entry zip file on disk. The field buffer and its length bufLen are shared by
 * sendAndReceive(String) and sendAndReceiveObj, which grow them as needed, so an instance keeps
 * its largest buffer across calls and cannot serve two calls at once. The JSON sender takes its
 * timeouts from the static BSZBCEPSetting fields, so that class should be loaded first.
 */
package com.renrabex.becp.signature;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class B2CConnection
{
	/**
	 * Starts at 4 MiB for the no-arg constructor; the SSL constructor replaces it with 4096, and
	 * both buffered readers may raise it later.
	 */
	int           bufLen = 4*1024*1024;
	byte[]        buffer;

	public B2CConnection() {
		buffer = new byte[bufLen];
	}
	
	public B2CConnection(boolean useSSL)
	{
		// Starts small and relies on the doubling in the read loops when a reply is larger.
		bufLen = 4096;
		buffer = new byte[bufLen];
		if (useSSL) {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				// 使用JVM默认的信任证书进行服务端证书校验
				sc.init(null, null, new SecureRandom());
				// This changes the default factory for every HttpsURLConnection opened afterwards
				// in the JVM, not only for this instance; if setup fails, the error is only
				// printed and the previous default stays.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/* Sends a message to the specified URL and receives the response.
	*/
	public String sendAndReceive(String srcUrl)
	{
		HttpURLConnection connection = null;
		InputStream       in = null;
		
		try {
			URL urlSrc = new URL(srcUrl);
			// No body is written, so the POST carries only headers.
			connection = (HttpURLConnection)urlSrc.openConnection();
			connection.setRequestProperty("User-Agent", "Mozilla/MSIE");
			connection.setRequestMethod("POST");

			// getContentLength opens the connection and gives -1 when the server sends no
			// Content-Length, which picks the growing-buffer branch.
			int contentLen = connection.getContentLength();
			int result = 0;
			in = connection.getInputStream();
			if (contentLen <= 0) {
				// 不知道发送端发送数据的长度，尝试读取一次数据流。主要解决发送端在HTTP头没有填写实际发送数据长度的问题
				contentLen = bufLen;
				int offset = 0;
				// Each read asks for exactly the space left, so offset never passes contentLen;
				// the loop ends at end of stream (-1) or on a zero-length read.
				while((result = in.read(buffer, offset, contentLen-offset)) > 0) {
					offset += result;
					if (offset == contentLen) {	// 缓冲区已满，扩大后继续读取
						// Example: with bufLen 4096, after 4096 bytes the buffer is copied into
						// 8192 bytes and reading continues into the free 4096; the larger size
						// stays in bufLen for later calls.
						bufLen = contentLen = contentLen * 2;
						buffer = Arrays.copyOf(buffer, bufLen);
					}
				}
				contentLen = offset;
			} else {
				// 知道发送端发送数据的长度，读取全部发送的数据，保证socket不会有多余的数据
				if (contentLen > bufLen) {
					// The buffer is replaced, not copied, because its old contents are not needed;
					// for a length of 10000 with bufLen 4096 the new buffer holds exactly 10000
					// bytes.
					buffer = new byte[contentLen];
					bufLen = contentLen;
				}

				int offset = 0;
				while ((result = in.read(buffer, offset, contentLen - offset)) > 0)
					offset += result;
				// If the stream ends early, contentLen shrinks to the bytes actually read, so the
				// bytes after it, left over from earlier replies, are not returned.
				contentLen = offset;
			}
			
			// Header field 0 is the status line, such as "HTTP/1.1 200 OK"; a line without "ok" in
			// any case gives null, even though the body was read.
			String retMsg = connection.getHeaderField(0);
			int pos = retMsg.toLowerCase().indexOf("ok");
			if (pos < 0) {
				connection.disconnect();
				in.close();
				return null;		//接口调用失败
			}

			connection.disconnect();
			in.close();
			// Decoded with the platform default charset.
			return new String(buffer, 0, contentLen);
		} catch(Exception e) {
			// Any failure, such as a malformed URL or an error status that makes getInputStream
			// throw, is printed and ends in null, as a non-OK status does.
			if (connection != null)
				connection.disconnect();
			if (in != null)
				try { in.close(); } catch(IOException e1) {}
			e.printStackTrace();
		}
		return null;
	}

	/** * 发送POST请求 * @param srcUrl * @param srcContent请求参数 * @return */
	public String sendAndReceive(String srcUrl,String srcContent){
		// Unlike the other senders, failures are rethrown as RuntimeException, and a non-200
		// status returns the server's reason phrase in place of a body, so the caller gets a
		// string in both cases.
		HttpURLConnection connection = null;
		InputStream is=null;
		DataOutputStream dos=null;
		ByteArrayOutputStream bos=null;
		String content=null;
		try{
			URL url = new URL(srcUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Both values are milliseconds and default to 60000 in BSZBCEPSetting; if that class
			// was never loaded they are 0, which means no timeout.
			connection.setConnectTimeout(BSZBCEPSetting.ConnTimeout);
			connection.setReadTimeout(BSZBCEPSetting.ReadTimeout);
			
			connection.setRequestProperty("Content-type", "application/json");
			connection.setRequestProperty("Charsert", "UTF-8");
			connection.setRequestMethod("POST");

			dos = new DataOutputStream(connection.getOutputStream());
			// srcContent must be non-null, or the NullPointerException comes back wrapped in the
			// RuntimeException.
			dos.write(srcContent.getBytes("UTF-8"));
			dos.flush();
			dos.close();
			
			// getResponseCode sends the request and waits for the status line.
			if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
				is=connection.getInputStream();
				bos = new ByteArrayOutputStream();
				byte[] buffer=new byte[1024];
				int i=-1;
				while((i=is.read(buffer))>-1){
					bos.write(buffer, 0, i);
				}
				content=new String(bos.toByteArray(), "UTF-8");
				return content;
			}else{
				return connection.getResponseMessage();
			}

		} catch(Exception e) {  
			throw new RuntimeException("调用示例银行接口异常："+e.getMessage(),e);
		}finally {
			// Each close has its own try because any of these may still be null, such as bos and
			// is after a non-200 reply; the NullPointerException is swallowed.
			try{connection.disconnect();}catch(Exception e){}
			try{dos.close();}catch(Exception e){}
			try{bos.close();}catch(Exception e){}
			try{is.close();}catch(Exception e){}
			
		}
	}
	
	 
	//下载文件调用方法
	public String sendAndReceiveDownLoad(String srcUrl,String srcContent,String path,String date){
		// Returns the server's stateCount header. Only "00" saves the body, into
		// path/BD001_<custNo>_<date>.zip holding one entry of that name without ".zip". Any
		// exception gives null.
		HttpURLConnection connection = null;
		BufferedInputStream   in = null;
		DataOutputStream dos = null;
		String   stateCount=null;
		String custNo=null;
		try{
			URL url = new URL(srcUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");//告诉服务器发的是Form表单提交的数据  
			connection.setRequestMethod("POST"); 
			dos = new DataOutputStream(connection.getOutputStream());
			dos.writeBytes(srcContent);
			dos.flush();
			dos.close();
			
			// Reading a response header sends the request and waits for the reply; both headers
			// are null if the server omits them.
			stateCount=connection.getHeaderField("stateCount");
			custNo=connection.getHeaderField("custNo");
			if("00".equals(stateCount)){
				in = new BufferedInputStream(connection.getInputStream());
				String filePath= path+"/BD001_"+custNo+"_"+date+".zip";//zip文件全路径和文件名，文件路径/前面的内容代表在服务器上存放的路径信息。
				// Both paths are made canonical so ".." and links are resolved before comparing; a
				// custNo such as "../x" puts the target outside baseDir and is rejected, and the
				// catch turns that into a null result.
				File baseDir = new File(path + "/").getCanonicalFile();
				File targetFile = new File(filePath).getCanonicalFile();
				if (!targetFile.toPath().startsWith(baseDir.toPath()) || targetFile.equals(baseDir)) {
					throw new IOException("文件路径不正确：" + filePath);
				}
				FileOutputStream f=new FileOutputStream(filePath);//取得文件输出流
				// Bytes pass from bos into the zip entry, are compressed by zos, pass through
				// csum, which keeps a CRC32 of the zip file bytes, and reach f.
				CheckedOutputStream  csum=new CheckedOutputStream(f,new CRC32());
				ZipOutputStream  zos=new ZipOutputStream(csum);
				BufferedOutputStream bos=new BufferedOutputStream(zos);
				ZipEntry ze=new ZipEntry("BD001_"+custNo+"_"+date);//单个文件的名称
				zos.putNextEntry(ze);
				byte [] buffer =new byte[1024];
				//readCount代表所读到的具体长度
				int readCount= in.read(buffer);
				while(readCount!=-1)  //没读到最后
				{
					bos.write(buffer, 0, readCount);//根据读到的长度写入压缩文件
					readCount=in.read(buffer);
				}
				/* 关闭流 */
				bos.close();
				in.close();
				// bos.close() has already finished the zip and closed zos, csum and f below it, so
				// this second close has no effect.
				f.close();
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			stateCount = null;
		}
		return stateCount;
	}
	
	/**
	 *下载bankNo文件调用方法 
	 */
	public String sendAndReceiveDownLoadBankNo(String srcUrl, String srcContent,
			String path, String date) {
		// Unlike sendAndReceiveDownLoad, this saves the body for every reply, to
		// path/pub_mpsbankno_<date>.zip with one entry pub_mpsbankno_<date>.csv, and returns the
		// repData header. A null result means the request, the copy or closing bos failed.
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		DataOutputStream out = null;
		String repData = null;
		FileOutputStream f = null;
		BufferedOutputStream bos = null;
		CheckedOutputStream  csum=null;
		ZipOutputStream  zos=null;
		try {
			URL url = new URL(srcUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// 告诉服务器发的是Form表单提交的数据
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestMethod("POST");
			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(srcContent);
			out.flush();
			out.close();

			in = new BufferedInputStream(connection.getInputStream());
			// Read after getInputStream, so the reply has arrived; it is null if the server sent
			// no repData header.
			repData = connection.getHeaderField("repData");
			String filePath = path + "/pub_mpsbankno_" + date + ".zip";// zip文件全路径和文件名，文件路径/前面的内容代表在服务器上存放的路径信息。
			f = new FileOutputStream(filePath);// 取得文件输出流
			csum = new CheckedOutputStream(f, new CRC32());
			zos = new ZipOutputStream(csum);
			bos = new BufferedOutputStream(zos);
			ZipEntry ze = new ZipEntry("pub_mpsbankno_" + date + ".csv");// 单个文件的名称
			zos.putNextEntry(ze);
			byte[] buffer = new byte[1024];
			// readCount代表所读到的具体长度
			int readCount = in.read(buffer);
			while (readCount != -1) // 没读到最后
			{
				bos.write(buffer, 0, readCount);// 根据读到的长度写入压缩文件
				readCount = in.read(buffer);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			repData = null;
		} finally {
			/* 关闭流 */
			try{
				if(bos != null){
					// Closing bos flushes buffered bytes and finishes the zip; only a failure here
					// clears repData, since the file may be incomplete. The later closes act on
					// streams that are already closed.
					bos.close();
				}
			}catch(Exception ex){
				bos = null;
				repData = null;
			}
			try{
				if(zos != null){
					zos.close();
				}
			}catch(Exception ex){
				zos = null;
			}
			try{
			if(csum != null){
				csum.close();
			}
			}catch(Exception ex){
				csum = null;
			}
			try{
			if(f != null){
				f.close();
			}
			}catch(IOException ex){
				f = null;
			}
			try{
				if(in != null){
					in.close();
				}
			}catch(Exception ex){
				in = null;
			}
		}
		return repData;
	}
	
	public String sendAndReceiveObj(String srcUrl, Map srcMap) {
		// Sends srcMap as a Java-serialized body and reads the reply with the same shared-buffer
		// logic as sendAndReceive(String), but decodes it as GBK. A null srcMap sends a POST with
		// no body.
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			URL urlSrc = new URL(srcUrl);
			connection = (HttpURLConnection) urlSrc
					.openConnection();
			connection.setDoOutput(true);// 使用 URL 连接进行输出
			connection.setUseCaches(false);// 忽略缓存

			connection.setRequestProperty("Content-type",
					"application/x-java-serialized-object");
			connection.setRequestProperty("charset", "UTF-8");
			connection.setRequestMethod("POST");
			ObjectOutputStream oos = null;
			if (srcMap != null) {
				// The map and all its contents must be Serializable, or writeObject throws and the
				// method returns null.
				oos = new ObjectOutputStream(connection.getOutputStream());
				oos.writeObject(srcMap);
				oos.flush();
				oos.close();
			}
			int contentLen = connection.getContentLength();
			int result = 0;
			in = connection.getInputStream();
			if (contentLen <= 0) {
				// 不知道发送端发送数据的长度，尝试读取一次数据流。主要解决发送端在HTTP头没有填写实际发送数据长度的问题
				contentLen = bufLen;
				int offset = 0;
				while ((result = in.read(buffer, offset, contentLen - offset)) > 0) {
					offset += result;
					if (offset == contentLen) { // 缓冲区已满，扩大后继续读取
						bufLen = contentLen = contentLen * 2;
						buffer = Arrays.copyOf(buffer, bufLen);
					}
				}
				contentLen = offset;
			} else {
				// 知道发送端发送数据的长度，读取全部发送的数据，保证socket不会有多余的数据
				if (contentLen > bufLen) {
					buffer = new byte[contentLen];
					bufLen = contentLen;
				}

				int offset = 0;
				while ((result = in.read(buffer, offset, contentLen - offset)) > 0)
					offset += result;
				contentLen = offset;
			}

			String retMsg = connection.getHeaderField(0);
			int pos = retMsg.toLowerCase().indexOf("ok");
			if (pos < 0) {
				connection.disconnect();
				in.close();
				return null; // 接口调用失败
			}

			connection.disconnect();
			in.close();
			// Only the first contentLen bytes belong to this reply; the rest of the shared buffer
			// may hold data from earlier calls.
			return new String(buffer, 0, contentLen, "GBK");
		} catch (Exception e) {
			if (connection != null)
				connection.disconnect();
			if (in != null)
				try {
					in.close();
				} catch (IOException e1) {
				}
			e.printStackTrace();
		}
		return null;
	}
}
