/*
 * Builds an .xlsx export from a collection of dynamic objects and returns a download URL for it.
 * export creates a streaming workbook, setTable writes a two-row header and then one sheet row per
 * object, and writeFile serializes the workbook in memory and stores the bytes in the temp file
 * cache under a name from getTempFilename. Header labels and the kind of each column come from the
 * collection's property metadata, looked up by the field numbers in fieldList, and that kind
 * decides how each cell value is read and formatted. Amount cells get a number format that
 * setCurrencyFormat builds from the row currency's amtprecision.
 */
package kd.fi.frm.formplugin.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.ExceptionUtils;
import kd.fi.frm.common.cache.gl.CacheHelper;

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

/**
 * @Description: 导出util
 **/
public class ExportUtil {

    /**
     * Hands a URL, such as the one export returns, to the view so the client downloads the file.
     */
    public void openUrl(String url, IFormView formView) {
        formView.download(url);
    }

    /**
     * fieldList fixes the column order and caption becomes the file name prefix. The streaming
     * window keeps 1000 rows in memory and flushes older rows to compressed temp files. An
     * IOException while writing is rethrown as KDBizException carrying the stack trace text.
     */
    public String export(DynamicObjectCollection dataRows, List<String> fieldList,String caption) {
        SXSSFWorkbook wb = new SXSSFWorkbook(1000);
        wb.setCompressTempFiles(true);
        SXSSFSheet sheet = wb.createSheet("sheet1");
        setTable(wb, sheet, dataRows, fieldList);
        try {
            return writeFile(wb,caption);
        } catch (IOException e) {
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            // deletes the temporary files of the flushed rows
            wb.dispose();
        }
    }

    /**
     * 创建EXCEL数据
     * @param wb
     * @param sheet
     * @param dataRows
     * @param fieldList
     */
    public void setTable(SXSSFWorkbook wb,SXSSFSheet  sheet, DynamicObjectCollection dataRows, List<String> fieldList) {

        // One map per column, with "number" and, for a recognised property kind, "type". The
        // header pass fills it and the data pass reads it, so list index equals column index.
        List<Map<String, String>> typeList = new ArrayList<>(fieldList.size());
        CellStyle style = getHeadColumnStyle(wb);
        style.setAlignment(HorizontalAlignment.CENTER);
        SXSSFRow headRow = sheet.createRow(0);
        SXSSFRow subHeadRow = sheet.createRow(1);
        // Properties are looked up by field number. A number the type does not define gives a null
        // property, except accountnumber.
        DataEntityPropertyCollection propertyCol = dataRows.getDynamicObjectType().getProperties();
        DataFormat dataFormat = wb.createDataFormat();
        // one style per amount precision, so each amount cell keeps the format of its own currency
        Map<Integer, CellStyle> amountStyles = new HashMap<>(4);
        // the last column under the latest group heading; the fields up to it put their labels on row 1
        int groupEnd = -1;
        for (int i = 0; i < fieldList.size(); i++) {
            String number = fieldList.get(i);
            DynamicProperty property = (DynamicProperty) propertyCol.get(number);
            // When accountnumber is not a real property, a FieldProp with a localized label stands
            // in. It supplies the header text and routes the column to the FieldProp branch, which
            // reads the account collection.
            if (property == null && "accountnumber".equals(number)) {
                property = new FieldProp();
                property.setDisplayName(new LocaleString(ResManager.loadKDString("科目编码", "ExportUtil_6", "fi-ai-formplugin", new Object[0])));
            }
            SXSSFCell cell = headRow.createCell(i);
            //对应分录初末余额单独处理
            switch (number) {
                // Each of the five balance groups merges row 0 over this column and the next two.
                // For example, init_app at i=4 merges columns 4 to 6 and sets groupEnd to 6, so
                // the fields at 4, 5 and 6 put their labels on row 1 under the group heading. The
                // three fields are assumed to be adjacent in fieldList.
                case "init_app":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("初始化余额", "ExportUtil_7", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0,0, (short) i,(short)  i+2));
                    groupEnd = i + 2;
                    break;
                case "openingbalance_app":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("期初余额", "ExportUtil_8", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0,0,(short)  i,(short)  i+2));
                    groupEnd = i + 2;
                    break;
                case "debitamount_app":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("借方金额", "ExportUtil_9", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0,0,(short)  i,(short)  i+2));
                    groupEnd = i + 2;
                    break;
                case "creditamount_app":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("贷方金额", "ExportUtil_10", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0,0,(short)  i,(short)  i+2));
                    groupEnd = i + 2;
                    break;
                case "closingbalance_app":
                    cell.setCellValue(new XSSFRichTextString(ResManager.loadKDString("期末余额", "ExportUtil_11", "fi-ai-formplugin", new Object[0])));
                    sheet.addMergedRegion(new CellRangeAddress(0,0,(short)  i,(short)  i+2));
                    groupEnd = i + 2;
                    break;
                default:
                    break;
            }
            // With no property, the header cell stays blank and the column gets no type, so its
            // data cells are written as empty text.
            if (property != null) {
                LocaleString name = property.getDisplayName();
                //对应初末余额字段，表头合并单元格，分两行处理显示
                if (i <= groupEnd) {
                    SXSSFCell subHeadCell = subHeadRow.createCell(i);
                    subHeadCell.setCellValue(name.getLocaleValue());
                } else {
                    cell.setCellValue(name.getLocaleValue());
                    CellRangeAddress cellRange = new CellRangeAddress(0, 1, (short) i, (short) i);
                    sheet.addMergedRegion(cellRange);
                }
            }
            Map<String, String> typeMap = new HashMap<>(2);
            //金额字段，要设置格式
            if (property instanceof AmountProp) {
                typeMap.put("type", "AmountProp");
            } else if (property instanceof ComboProp) {
                //定义选择类型的，直接获取显示值
                typeMap.put("type", "ComboProp");
            } else if (property instanceof BasedataProp) {
                //定义基础资料类型的，取name
                typeMap.put("type", "BasedataProp");
            } else if (property instanceof FieldProp) {
                //定义文本类型的，有些又要显示value 有些又要显示name
                typeMap.put("type", "FieldProp");
            } else if (property instanceof MulBasedataProp) {
                typeMap.put("type", "MulBasedataProp");
            }
            typeMap.put("number", number);
            typeList.add(typeMap);
            // Only the row 0 cell gets the header style. Row 1 label cells keep the default style.
            cell.setCellStyle(style);
        }
        for (int h = 0; h < dataRows.size(); h++) {
            //前两行是列名，从第三行开始写值
            SXSSFRow sheetRow = sheet.createRow(h + 2);
            DynamicObject dataRow = dataRows.get(h);
            // The currency is read once per row and decides the amount format for every amount
            // column in that row. If it is null, amount cells keep the plain header style.
            DynamicObject currency = dataRow.getDynamicObject("currency");
            for (int i = 0; i < typeList.size(); i++) {
                SXSSFCell cell = sheetRow.createCell(i);
                String number = typeList.get(i).get("number");
                String type = typeList.get(i).get("type");
                String value = "";
                // Data cells reuse the centered header style unless an amount cell with a currency
                // replaces it below.
                CellStyle cellStyle = style;
                if ("FieldProp".equals(type)) {
                    if ("accountnumber".equals(number)) {
                        DynamicObjectCollection dyAccount = dataRow.getDynamicObjectCollection("account");
                        if (dyAccount != null && !dyAccount.isEmpty()) {
                            StringBuilder sbValue = new StringBuilder();
                            // Account numbers are joined with commas, for example "1001,1002", and
                            // the trailing comma is removed below.
                            dyAccount.forEach(p -> sbValue.append(p.getDynamicObject("fbasedataid").getString("number")).append(','));
                            if (sbValue.length() > 0) {
                                sbValue.deleteCharAt(sbValue.length() - 1);
                            }
                            value = sbValue.toString();
                        }
                    } else {
                        // A plain text field is written as its string value.
                        value = dataRow.getString(number);
                    }
                } else if ("BasedataProp".equals(type)) {
                    DynamicObject dynamicObject = dataRow.getDynamicObject(number);
                    // A basedata reference shows its name, or empty text when the reference is
                    // null.
                    value = dynamicObject == null ? "" : dynamicObject.getString("name");
                } else if ("AmountProp".equals(type)) {
                    value = dataRow.getString(number);
                    // A blank value, "0E-10" or a value that parses to zero is written as empty
                    // text, so zero amounts show as blank cells. The blank check runs first, so
                    // parseDouble never sees a blank string.
                    if (StringUtils.isBlank(value) || "0E-10".equals(value) || Double.parseDouble(value) == 0) {
                        value = "";
                    } else {
                        if (currency != null) {
                            // Styles are cached by precision. All rows whose currency has
                            // precision 2 share one style, and a precision-0 currency adds a
                            // second one. This keeps the workbook from getting a new style for
                            // each cell. Each cached style is cloned from the header style, so it
                            // stays centered.
                            cellStyle = amountStyles.computeIfAbsent(currency.getInt("amtprecision"), precision -> {
                                CellStyle amountStyle = wb.createCellStyle();
                                amountStyle.cloneStyleFrom(style);
                                setCurrencyFormat(dataFormat, amountStyle, currency);
                                return amountStyle;
                            });
                        }
                    }
                } else if ("ComboProp".equals(type)) {
                    value = dataRow.getString(number);
                    // The stored value is mapped to the localized name of the matching combo item.
                    // If several items match, the last one wins. With no match the raw value is
                    // kept.
                    ComboProp comboProp = (ComboProp) propertyCol.get(number);
                    List<ValueMapItem> comboItems = comboProp.getComboItems();
                    String name = value;
                    for (ValueMapItem comboItem : comboItems) {
                        if (comboItem.getValue().equals(value)) {
                            name = comboItem.getName().getLocaleValue();
                        }
                    }
                    value = name;
                } else if ("MulBasedataProp".equals(type)) {
                    // The names of the selected references are joined with commas, and the
                    // trailing comma is removed.
                    DynamicObjectCollection selectedItems = dataRow.getDynamicObjectCollection(number);
                    if (selectedItems != null && !selectedItems.isEmpty()) {
                        StringBuilder sbValue = new StringBuilder();
                        selectedItems.forEach(p -> sbValue.append(p.getDynamicObject("fbasedataid").getString("name")).append(','));
                        if (sbValue.length() > 0) {
                            sbValue.deleteCharAt(sbValue.length() - 1);
                        }
                        value = sbValue.toString();
                    }
                }
                // A non-empty amount is written as a number so the cell's number format applies.
                // Every other value, including blanked amounts, is written as text.
                if ("AmountProp".equals(type) && !StringUtils.isEmpty(value)) {
                    cell.setCellValue(Double.parseDouble(value));
                } else {
                    cell.setCellValue(value);
                }
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * 金额字段设置格式
     *
     * @param dataFormat 格式
     * @param style      单元格style
     * @param currency   币别
     */
    public static void setCurrencyFormat(DataFormat dataFormat, CellStyle style, DynamicObject currency) {
        // Without a currency the pattern uses 2 decimals. An amtprecision of 2 gives "#,##0.00",
        // and 0 gives "#,##0" with no point.
        int precision = 2;
        // A precision of 4 gives "#,##0.0000". Zero or a negative precision adds no zeros and
        // gives "#,##0". getFormat returns the index of this pattern in the workbook's format
        // table.
        if (currency != null) {
            precision = currency.getInt("amtprecision");
        }
        StringBuilder formatBuilder = new StringBuilder(precision > 0 ? "#,##0." : "#,##0");
        for (int i = 0; i < precision; i++) {
            formatBuilder.append(0);
        }
        style.setDataFormat(dataFormat.getFormat(formatBuilder.toString()));
    }

    /**
     * 返回文件URL
     *
     * @param wb
     *            Excel文档
     * @return 文件URL
     * @throws IOException
     */
    private String writeFile(SXSSFWorkbook wb,String formName) throws IOException {
        // The whole workbook is serialized into a byte array, and a copy of those bytes is then
        // streamed into the temp file cache. saveAsUrl returns the URL that export passes back to
        // its caller.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheHelper.getTempFileCache().saveAsUrl(getTempFilename(formName), inStream, 10000);
        } finally {
            // Both streams are closed in finally, so they are released even when write or
            // saveAsUrl throws.
            if (outStream != null) {
                outStream.close();
            }
            if (inStream != null) {
                inStream.close();
            }
        }
    }

    /**
     * 返回文件名
     */
    protected String getTempFilename(String formName) {
        // The timestamp runs to milliseconds. For a caption "Report", the name has the form
        // "Report-" followed by 17 digits, "-", the current user's name and ".xlsx".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
        String currDateTime = dateFormat.format(new Date());
        String userName = RequestContext.get().getUserName();
        return formName + "-" + currDateTime + "-" + userName + ".xlsx";
    }

    /**
     * excel 标题做成无色
     *
     * @param wb excel
     * @return 返会单元格样式{@link CellStyle}.
     */
    public CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // 标题无背景色无线条边框
        CellStyle headColumnStyle = wb.createCellStyle();

        if (null == headColumnStyle) {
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
        // The style is a fresh one from createCellStyle. setTable then sets it to centered
        // alignment and uses it for both header and data cells.
        return headColumnStyle;
    }
}
