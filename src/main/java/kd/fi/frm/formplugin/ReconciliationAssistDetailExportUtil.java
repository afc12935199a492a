/*
 * Exports reconciliation difference rows to an xlsx workbook and returns a temp file URL. export
 * stores the property collection and base currency on the instance, resets the batch counter, then
 * splits the rows into sheets of a configured size. Each sheet gets a two-row merged header from
 * setTableHead and data rows from setTableBody, which asks getValue for each column's display
 * value. The workbook is written to memory, saved in the temp file cache and disposed. The other
 * methods read instance state that only export sets.
 */
package kd.fi.frm.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.enums.AmountDataTypeEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.formplugin.util.ExportUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ReconciliationAssistDetailExportUtil {

    /**
     * Column order of the sheet: index 0 is the batch number written by setTableBody, the rest
     * come from getValue, and setTableHead merges header cells by these positions.
     */
    private final static String[] EXPORT_FIELD_LIST = new String[]{
            "groupIdx",
            "billorg",
            "billentity",
            "billno",
            "billassist",
            "billamount",
            "bizdc",
            "acctnum",
            "vchno",
            "dc",
            "bizamt",
            "glamt",
            "diff",
    };
    /**
     * Both fields are set at the start of export and read while the sheets are built.
     */
    private DataEntityPropertyCollection propertyCol;
    private DynamicObject baseCurrency;
    /** The batch number of the last row written; it runs on across the sheets. */
    private int groupRowIdx;

    private void openUrl(String url, IFormView formView) {
        formView.download(url);
    }


    /**
     * acctNameMap may be null, while billOrgMap and the property collection are used without null
     * checks.
     */
    public String export(List<Row> result, DataEntityPropertyCollection propetyCol,DynamicObject baseCurrency, Map<String,String> acctNameMap,Map<Long,DynamicObject> billOrgMap) {
        this.propertyCol = propetyCol;
        this.baseCurrency = baseCurrency;
        this.groupRowIdx = 0;

        // The streaming workbook keeps a window of 1000 rows in memory and flushes older rows to
        // compressed temp files.
        SXSSFWorkbook wb = new SXSSFWorkbook(1000);
        wb.setCompressTempFiles(true);

        // 按每页行数拆分到多个sheet
        int countPerSheet = FaBillParamUtils.getIntegerValue(0L, "frm_export_sheet_rowsize", 100000);
        // Example with 250000 rows and 100000 per sheet: the sheets take rows 0-99999,
        // 100000-199999 and 200000-249999, then begin equals end and the loop stops. An empty list
        // still yields one sheet holding only the header, because the do loop runs once.
        int begin = 0;
        int end = begin + countPerSheet;
        if (end > result.size()) end = result.size();
        int sheetIndex = 1;
        do {
            SXSSFSheet sheet = wb.createSheet("sheet" + sheetIndex++);
            setTableHead(wb, sheet);
            setTableBody(wb, sheet, result.subList(begin, end), begin + 1,acctNameMap,billOrgMap);
            begin = end;
            end = begin + countPerSheet;
            if (end > result.size()) end = result.size();
        } while (begin != end);

        try {
            // An IO failure while writing is rethrown as KDException carrying the throwable's
            // text.
            return writeFile(wb, ResManager.loadKDString("对账差异明细表", "ReconciliationAssistDetailExportUtil_0", "fi-frm-formplugin", new Object[0]));
        } catch (IOException e) {
            throw new KDException(ThrowableHelper.toString(e));
        } finally {
            // deletes the temporary files of the flushed rows
            wb.dispose();
        }
    }

    /**
     * One style is created per sheet and shared by every body cell; data rows start at sheet row
     * 2, below the two header rows.
     */
    private void setTableBody(SXSSFWorkbook wb, SXSSFSheet sheet, List<Row> result, int beginSeq,
                              Map<String,String> acctNameMap,Map<Long,DynamicObject> billOrgMap) {
        CellStyle style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);

        DataFormat dataFormat = wb.createDataFormat();

        for (int h = 0; h < result.size(); h++) {
            SXSSFRow sheetRow = sheet.createRow(h + 2);
            Row row = result.get(h);
            Long pid = row.getLong("pid");
            // A row with pid 0 starts a new batch, and the rows after it share its number. The
            // counter is kept across sheets, so a batch that spans a sheet boundary keeps its number.
            if(pid == 0L){
                groupRowIdx++;
            }

            SXSSFCell cell = sheetRow.createCell(0);
            cell.setCellStyle(style);

            // The batch number is written as text; rows before the first pid 0 row get 0.
            cell.setCellValue("" + groupRowIdx);

            // Values other than String and BigDecimal leave value empty, so such cells, including
            // a billorg id with no matching org, are written blank.
            for (int i = 1; i < EXPORT_FIELD_LIST.length; i++) {
                String number = EXPORT_FIELD_LIST[i];
                String value = "";
                Object rawValue = getValue(row, number,acctNameMap,billOrgMap);
                if (rawValue == null) {
                    value = "";
                } else if (rawValue instanceof String) {
                    value = rawValue.toString();
                } else if (rawValue instanceof BigDecimal) {
                    value = rawValue.toString();
                    // A zero amount, whether "0E-10" or any other string that parses to 0, blanks
                    // the value and skips the currency format call. Only nonzero amounts pass the
                    // shared style and the base currency to ExportUtil.setCurrencyFormat.
                    if (StringUtils.isBlank(value) || value.equals("0E-10") || Double.parseDouble(value) == 0) {
                        value = "";
                    } else {
                        ExportUtil.setCurrencyFormat(dataFormat, style, baseCurrency);
                    }
                }
                cell = sheetRow.createCell(i);
                if (rawValue instanceof BigDecimal) {
                    // Every zero, whatever its scale, is written blank.
                    if (BigDecimal.ZERO.compareTo((BigDecimal) rawValue) == 0) {
                        cell.setCellValue("");
                    } else {
                        // Nonzero amounts are written as numeric doubles parsed from the decimal's
                        // string, e.g. 1234.50 becomes 1234.5.
                        double amount = StringUtils.isEmpty(value) ? 0d : Double.parseDouble(value);
                        cell.setCellValue(amount);
                    }
                } else cell.setCellValue(value);
                cell.setCellStyle(style);
            }
        }
    }

    /**
     * Returns the display value of one column. bizdc and dc become names through
     * AmountDataTypeEnum, and a missing direction gives an empty string. Other fields fall through
     * to the raw row value.
     */
    private Object getValue(Row row, String number,Map<String,String> acctNameMap,Map<Long,DynamicObject> billOrgMap) {
        if ("bizdc".equals(number) || "dc".equals(number)) {
            Integer bizDc = row.getInteger(number);
            if (bizDc != null) {
                return AmountDataTypeEnum.getName(bizDc);
            }
            return "";
        } else if ("acctnum".equals(number)) {
            String acctnum = row.getString(number);
            // An account number found in the map is replaced by the mapped text; otherwise, or
            // with a null map, the number itself is returned.
            if(acctNameMap != null && acctNameMap.containsKey(acctnum)){
                acctnum = acctNameMap.get(acctnum);
            }
            return acctnum;
        } else if("billorg".equalsIgnoreCase(number)) {
            Long orgId = row.getLong(number);
            DynamicObject org = billOrgMap.get(orgId);

            // With no org in the map the bare Long id is returned; a found org gives "number
            // name", e.g. "1001 Head office".
            if(org == null){
                return orgId;
            }
            String orgNum = org.getString("number");
            String orgName = org.getString("name");

            return  orgNum +" " +orgName;
        }
        return row.get(number);
    }

    /**
     * The whole workbook is buffered in memory, copied into an input stream and saved in the temp
     * file cache, whose URL is returned. Both streams are closed in finally, even when saving
     * fails.
     */
    private String writeFile(SXSSFWorkbook wb, String formName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
        } finally {
            if (outStream != null) outStream.close();
            if (inStream != null) inStream.close();
        }
    }

    private String getTempFilename(String formName) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xlsx";
    }

    /**
     * Each call creates a new style in the workbook, so the header and the body of every sheet
     * each get their own.
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        CellStyle headColumnStyle = wb.createCellStyle();
        if (headColumnStyle == null) {
            headColumnStyle = wb.createCellStyle();
            headColumnStyle.setBorderBottom(BorderStyle.THIN);
            headColumnStyle.setBorderTop(BorderStyle.THIN);
            headColumnStyle.setBorderLeft(BorderStyle.THIN);
            headColumnStyle.setBorderRight(BorderStyle.THIN);
            headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            headColumnStyle.setAlignment(HorizontalAlignment.CENTER);
            headColumnStyle.setHidden(false);
        }
        return headColumnStyle;

    }

    /**
     * Trace over the columns: groupIdx at 0 spans rows 0 and 1. billorg at 1 titles merged columns
     * 1 to 6 and acctnum at 7 titles 7 to 9, with each field's display name in row 1 beneath.
     * bizamt, glamt and diff, past index 9, put their name in row 0, merged over both rows.
     */
    private void setTableHead(SXSSFWorkbook wb, SXSSFSheet sheet) {
        CellStyle style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);

        SXSSFRow row = sheet.createRow(0);
        SXSSFRow row1 = sheet.createRow(1);

        int[] cellRange = null;
        for (int i = 0; i < EXPORT_FIELD_LIST.length; i++) {
            String number = EXPORT_FIELD_LIST[i];
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            SXSSFCell cell = row.createCell(i);
            switch (number){
                case "groupIdx":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("批次号", "ReconciliationAssistDetailExportUtil_3", "fi-frm-formplugin", new Object[0])));
                    CellRangeAddress mergedRegion = new CellRangeAddress(0, 1, i, i);
                    sheet.addMergedRegion(mergedRegion);
                    break;
                case "billorg":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("业务单据", "ReconciliationAssistDetailExportUtil_1", "fi-frm-formplugin", new Object[0])));
                    cellRange = new int[]{i, i + 5};
                    mergedRegion = new CellRangeAddress(0, 0, cellRange[0], cellRange[1]);
                    sheet.addMergedRegion(mergedRegion);
                    break;
                case "acctnum":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("凭证", "ReconciliationAssistDetailExportUtil_2", "fi-frm-formplugin", new Object[0])));
                    cellRange = new int[]{i, i + 2};
                    CellRangeAddress voucherRegion = new CellRangeAddress(0, 0, cellRange[0], cellRange[1]);
                    sheet.addMergedRegion(voucherRegion);
                    break;
            }


            if (property != null) {
                LocaleString name = property.getDisplayName();
                // cellRange holds the span of the last group title, so only columns after the
                // voucher group take a two-row title; a field with no property gets no row 1 cell.
                if (cellRange != null && i > cellRange[1]) {
                    cell.setCellValue(name.getLocaleValue());

                    //合并单元格
                    CellRangeAddress nameRegion = new CellRangeAddress(0, 1, (short) i, (short) i);
                    sheet.addMergedRegion(nameRegion);
                } else {
                    SXSSFCell cell1 = row1.createCell(i);
                    cell1.setCellValue(name.getLocaleValue());
                }
            }

            // Only row 0 cells get the style; row 1 title cells keep the default.
            cell.setCellStyle(style);

        }
    }
}
