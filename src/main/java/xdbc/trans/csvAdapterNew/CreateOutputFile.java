/*
 * Writes text either to a file opened for appending through a buffered writer that applies an
 * encoding, or to an OutputStream supplied by the caller. Which constructor ran decides the
 * target, and dataType records that choice.
 */
package xdbc.trans.csvAdapterNew;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import xdbc.trans.utils.XMLException;

public class CreateOutputFile {

	private BufferedWriter out;
	private String encoding = Const.ENCODING;
	private OutputStream outputStream;
	private String dataType;

	public CreateOutputFile(String dataFileUrl, String encoding)
			throws XMLException {
		try {
			// The true flag appends to an existing file instead of truncating it; an unknown
			// encoding name fails here as an XMLException.
			out = new BufferedWriter(new OutputStreamWriter(
					new BufferedOutputStream(new FileOutputStream(dataFileUrl,
							true)), encoding));
			this.dataType = "url";
		} catch (FileNotFoundException e) {
			throw new XMLException(e);
		} catch (UnsupportedEncodingException e) {
			throw new XMLException(e);
		}

	}

	public CreateOutputFile(OutputStream output) throws XMLException {
		this.outputStream = output;
		this.dataType = "outputStream";
	}

	/**
	 * 作用：将传入字符串写入打开的文件流或输出流。
	 * 
	 * @param content
	 *            :待写入文件字符串
	 * @param hasNext
	 *            :是否还有数据要写入
	 * @throws XMLException
	 */
	public final void appendText(String content, boolean hasNext)
			throws XMLException {
		String standerContent;
		if (hasNext) {
			standerContent = content + Const.CR;
		} else {
			standerContent = content;
		}

		try {
			if (this.dataType.equalsIgnoreCase("url")) {
				out.write(standerContent);
			} else if (this.dataType.equalsIgnoreCase("outputStream")) {
				// Stream mode encodes each string with Const.ENCODING, not with the encoding
				// passed to the other constructor.
				outputStream.write(standerContent.getBytes(this.encoding));
			} else {
				throw new XMLException("output must be url or OutputStream !");
			}

		} catch (IOException e) {
			throw new XMLException(e);
		}

	}

	/**
	 * 作用：关闭写文件流
	 * 
	 * @throws XMLException
	 */
	public final void close() throws XMLException {
		try {
			// Each target is closed only if it was set; file text still held in the
			// BufferedWriter's buffer is written to the file no later than this close.
			if (this.out != null) {
				out.close();
			}
			if (this.outputStream != null) {
				outputStream.close();
			}
		} catch (IOException e) {
			throw new XMLException(e);
		}
	}

}
