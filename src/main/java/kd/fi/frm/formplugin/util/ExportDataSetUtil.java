/*
 * Writes rows of a DataSet, or any row iterator with its RowMeta, into a streaming xlsx workbook
 * and has the form view download it. export starts a new sheet every 100000 rows and writes a
 * header row through setTableHead, then each data row through setTableBody. writeFile serializes
 * the workbook into memory and stores it in the temp-file cache under a name from getTempFilename,
 * and openUrl hands the returned URL to the view. Column 0 on every sheet is a sequence column, so
 * field i lands in column i+1.
 */
package kd.fi.frm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.util.ThrowableHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 将查询到的dataset导出excel
 *
 */
public class ExportDataSetUtil {

	// 日期/时间格式化（短/长）
	private static final ThreadLocal<DateFormat> SHORT_DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	/**
	 * One formatter of each kind per thread, since a DateFormat is not thread-safe.
	 */
	private static final ThreadLocal<DateFormat> LONG_DATE_FORMATTER = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * Uses the data set's own metadata and iterator; closing the data set is left to the caller.
	 */
	public static void export(DataSet ds, IFormView formView) {
		RowMeta rowMeta = ds.getRowMeta();
		Iterator<Row> iterator = ds.iterator();
		export(rowMeta, iterator, formView);
	}

	public static void export(RowMeta rowMeta, Iterator<Row> rowIterator, IFormView formView) {
		SXSSFWorkbook wb = new SXSSFWorkbook(1000);  // keep 1000 rows in memory, exceeding rows will be flushed to disk
		wb.setCompressTempFiles(true);
		CellStyle leftStyle = wb.createCellStyle();
		CellStyle rightStyle = wb.createCellStyle();
		leftStyle.setAlignment(HorizontalAlignment.LEFT);
		rightStyle.setAlignment(HorizontalAlignment.RIGHT);
		int countPerSheet = 100000;//每sheet行数
		int sheetIndex = 1;
		int i = 0;
		Field[] fields = rowMeta.getFields();
		SXSSFSheet sheet = null;
		// i counts all rows and j is the position within the current sheet. Example: the row with
		// i = 100000 gives j = 0, so sheet2 is created with its header and the row goes to sheet
		// row 1. With no rows at all, no sheet is created before the workbook is written.
		while(rowIterator.hasNext()){
			Row row = rowIterator.next();
			int j = i % countPerSheet;
			if( j == 0){
				//生成sheet的头
				sheet = wb.createSheet("sheet" + (sheetIndex++));
				setTableHead(wb, sheet, fields, leftStyle);
			}
			// Row 0 holds the header, so data starts at j + 1; that same value is the sequence
			// number, which restarts at 1 on each sheet.
			setTableBody(wb, sheet, fields, row, j +1, leftStyle, rightStyle);
			i++;
		}
		try {
			String url = writeFile(wb, "DataSet");
			openUrl(url, formView);
		} catch (IOException e) {
			throw new KDException(ThrowableHelper.toString(e));
		} finally {
			// deletes the temporary files of the flushed rows
			wb.dispose();
		}
	}

	/**
	 * 设置表格表体信息
	 */
	private static void setTableBody(SXSSFWorkbook wb,SXSSFSheet sheet, Field[] fields, Row dataRow,
										  int rowIndex, CellStyle leftStyle, CellStyle rightStyle){
		SXSSFRow row = sheet.createRow(rowIndex);
		//序号
		SXSSFCell seqCell = row.createCell(0);
		seqCell.setCellValue(rowIndex +"");
		seqCell.setCellStyle(leftStyle);

		for(int i=0 ;i<fields.length;i++){
			Field field = fields[i];
			int cellIndex = i+1;
			SXSSFCell cell = row.createCell(cellIndex);
			Object value = dataRow.get(field.getName());

			CellStyle cellStyle = leftStyle;
			DataType dataType = field.getDataType();
			// KD类型
			if (DataType.IntegerType.equals(dataType)) {
				cellStyle = rightStyle;
				if (value != null) {
					cell.setCellValue(Double.parseDouble(value.toString()));
				}
			} else if (DataType.LongType.equals(dataType)) {
				cellStyle = rightStyle;
				// Long values are written as text, so numbers beyond a double's 53-bit precision
				// keep every digit; they are still right aligned.
				if (value != null) {
					cell.setCellValue(value.toString());
				}
			} else if (DataType.BigDecimalType.equals(dataType)) {
				cellStyle = rightStyle;
				if (value != null) {
					cell.setCellValue(Double.parseDouble(value.toString()));
				}
			} else if (DataType.DateType.equals(dataType)) {
				// Date and timestamp values must be java.util.Date for the cast; the thread's own
				// formatter writes them as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss text.
				value = value == null ? null : SHORT_DATE_FORMATTER.get().format((Date) value);
				if (value != null) {
					cell.setCellValue(value.toString());
				}
			} else if (DataType.TimestampType.equals(dataType)) {
				value = value == null ? null : LONG_DATE_FORMATTER.get().format((Date) value);
				if (value != null) {
					cell.setCellValue(value.toString());
				}
			} else {
				if (value != null) {
					cell.setCellValue(value.toString());
				}
			}
			cell.setCellStyle(cellStyle);
		}


	}

	/**
	 * 设置表格列头信息
	 */
	private static void setTableHead(SXSSFWorkbook wb, SXSSFSheet sheet, Field[] fields,CellStyle leftStyle){
		SXSSFRow row = sheet.createRow(0);
		//序号列
		SXSSFCell seqCell = row.createCell(0);
		seqCell.setCellValue("#");
		seqCell.setCellStyle(leftStyle);

		for(int i=0 ;i<fields.length;i++){
			Field field = fields[i];
			int cellIndex = i+1;
			SXSSFCell cell = row.createCell(cellIndex);
			cell.setCellValue(field.getName());
			cell.setCellStyle(leftStyle);
		}
	}

	/**
	 * 生成导出文件
	 *
	 * @param formName 文件名前缀
	 * @return 临时文件的下载地址
	 * @throws IOException
	 */
	private static String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			outStream = new ByteArrayOutputStream();
			// The whole workbook, including rows already flushed to temp files, is serialized into
			// one byte array, then re-read as a stream for the cache.
			wb.write(outStream);
			outStream.flush();

			inStream = new ByteArrayInputStream(outStream.toByteArray());
			return CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
		} finally {
			if (outStream != null) {
				outStream.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}
	}

	/**
	 * 临时文件名
	 *
	 * @param formName 文件名前缀
	 * @return 临时文件名
	 */
	private static String getTempFilename(String formName) {
		// The name has the form formName-timestamp-user.xlsx, with a 17-digit timestamp down to
		// milliseconds; export passes DataSet as formName.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
		String currDateTime = dateFormat.format(new Date());
		String userName = RequestContext.get().getUserName();
		return formName + "-" + currDateTime + "-" + userName + ".xlsx";
	}

	/**
	 * 下载导出的Excel
	 *
	 * @param url 文件地址
	 */
	private static void openUrl(String url, IFormView formView){
		formView.download(url);
	}
}
