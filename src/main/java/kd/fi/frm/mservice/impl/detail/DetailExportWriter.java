/*
 * Turns exported difference rows into an xlsx file, stores it in the temporary file cache and
 * returns its URL. The rows are first read into memory while the org and account ids they use are
 * collected, so each id set becomes "number name" texts with one query per entity. The currency's
 * amount precision sets the number format of amount cells. Rows are spread over sheets of at most
 * frm_export_sheet_rowsize data rows, and each sheet starts with the header row. A group number in
 * the first column ties each total row to the rows under it.
 */
package kd.fi.frm.mservice.impl.detail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.frm.common.cache.gl.CacheHelper;
import kd.fi.frm.common.enums.AmountDataTypeEnum;
import kd.fi.frm.common.util.FaBillParamUtils;
import kd.fi.frm.common.util.FrmRowUtil;

/**
 * 差异明细的 xlsx 文件（多数据模式由任务生成）：每组一个序号，单据列、凭证列与比较金额，
 * 每页行数取参数 frm_export_sheet_rowsize
 */
final class DetailExportWriter {
    /**
     * These are columns 1 to 12 of every data row, in this order. Column 0 holds the group number,
     * so the 13 captions in newSheet must stay aligned with this list plus one.
     */
    private static final String[] FIELDS = {"billorg", "billentity", "billno", "billassist", "billamount", "bizdc",
        "acctnum", "vchno", "dc", "bizamt", "glamt", "diff"};

    private DetailExportWriter() {
    }

    /** Writes the rows of DetailDataFormat.getExportDataSet and returns the file's URL. */
    static String write(DataSet dataSet, Long currencyId) {
        // All rows are kept in a list because the id-to-name maps must exist before any cell is
        // written. Zero ids are not collected and later leave blank cells.
        List<Row> rows = new ArrayList<>();
        Set<Long> orgIds = new LinkedHashSet<>();
        Set<Long> accountIds = new LinkedHashSet<>();
        for (Row row : dataSet) {
            rows.add(row);
            long org = FrmRowUtil.getLongVal(row, "billorg", 0L);
            if (org != 0L) {
                orgIds.add(org);
            }
            long account = FrmRowUtil.getLongVal(row, "acctnum", 0L);
            if (account != 0L) {
                accountIds.add(account);
            }
        }
        // Orgs show their number and name joined by a space, and accounts joined by a comma, so
        // number 1001 and name Cash give "1001,Cash".
        Map<Long, String> orgNames = names("bos_org", orgIds, " ");
        Map<Long, String> accountNames = names("bd_accountview", accountIds, ",");
        // Two decimals are used unless a currency id is given and found in bd_currency. A null, 0
        // or unknown id keeps 2.
        int precision = 2;
        if (currencyId != null && currencyId != 0L) {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter("id", QCP.equals, currencyId).toArray());
            precision = currency == null ? 2 : currency.getInt("amtprecision");
        }
        // This is the number of data rows per sheet, with 100000 as the default; the header row is
        // not counted.
        int perSheet = FaBillParamUtils.getIntegerValue(0L, "frm_export_sheet_rowsize", 100000);
        // The streaming workbook keeps only the most recent 1000 rows in memory and flushes older
        // ones. Try-with-resources closes it after writing.
        try (SXSSFWorkbook workbook = new SXSSFWorkbook(1000)) {
            CellStyle amountStyle = workbook.createCellStyle();
            // A "." goes only before the first zero: precision 2 builds "#,##0.00", and precision
            // 0 leaves "#,##0".
            StringBuilder format = new StringBuilder("#,##0");
            for (int i = 0; i < precision; i++) {
                format.append(i == 0 ? "." : "").append('0');
            }
            amountStyle.setDataFormat(workbook.createDataFormat().getFormat(format.toString()));
            int group = 0;
            int sheetIndex = 1;
            SXSSFSheet sheet = newSheet(workbook, sheetIndex);
            int sheetRows = 0;
            for (Row row : rows) {
                // Once a sheet holds perSheet data rows, the next row opens sheet2, sheet3 and so
                // on, each with its own header.
                if (sheetRows >= perSheet) {
                    sheet = newSheet(workbook, ++sheetIndex);
                    sheetRows = 0;
                }
                // A row whose pid is 0 is a group's first row (a lone row or a total row), so the
                // number goes up. Rows with a pid keep the number of the total row above them,
                // even across a sheet break.
                if (FrmRowUtil.getLongVal(row, "pid", 0L) == 0L) {
                    group++;
                }
                // Pre-increment writes data from row 1 down, because row 0 holds the header.
                SXSSFRow line = sheet.createRow(++sheetRows);
                line.createCell(0).setCellValue(String.valueOf(group));
                for (int f = 0; f < FIELDS.length; f++) {
                    Object value = value(row, FIELDS[f], orgNames, accountNames);
                    // Amounts become numeric cells with the amount style. A zero amount leaves the
                    // cell empty instead of showing 0.
                    if (value instanceof BigDecimal) {
                        if (((BigDecimal) value).signum() != 0) {
                            line.createCell(f + 1).setCellValue(((BigDecimal) value).doubleValue());
                            line.getCell(f + 1).setCellStyle(amountStyle);
                        }
                    } else if (value != null) {
                        line.createCell(f + 1).setCellValue(value.toString());
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            // The name joins the localized title, the current time to the millisecond and the user
            // name, so two exports by one user only clash within the same millisecond.
            String name = ResManager.loadKDString("对账差异明细表", "DetailExportWriter_0", "fi-frm-mservice") + "-"
                    + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "-" + RequestContext.get().getUserName() + ".xlsx";
            // The whole workbook is copied into a byte array and handed to the temporary file
            // cache, and the URL it returns is the result.
            return CacheHelper.getTempFileCache().saveAsUrl(name, new ByteArrayInputStream(out.toByteArray()), 10000);
        } catch (IOException e) {
            // Write failures surface as an unchecked exception, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /** A new sheet with the header in its first row. */
    private static SXSSFSheet newSheet(SXSSFWorkbook workbook, int index) {
        SXSSFSheet sheet = workbook.createSheet("sheet" + index);
        SXSSFRow row = sheet.createRow(0);
        String[] captions = {
            ResManager.loadKDString("批次号", "DetailExportWriter_1", "fi-frm-mservice"),
            ResManager.loadKDString("业务组织", "DetailExportWriter_2", "fi-frm-mservice"),
            ResManager.loadKDString("单据类型", "DetailExportWriter_3", "fi-frm-mservice"),
            ResManager.loadKDString("单据编号", "DetailExportWriter_4", "fi-frm-mservice"),
            ResManager.loadKDString("业务维度", "DetailExportWriter_5", "fi-frm-mservice"),
            ResManager.loadKDString("单据金额", "DetailExportWriter_6", "fi-frm-mservice"),
            ResManager.loadKDString("业务方向", "DetailExportWriter_7", "fi-frm-mservice"),
            ResManager.loadKDString("科目", "DetailExportWriter_8", "fi-frm-mservice"),
            ResManager.loadKDString("凭证号", "DetailExportWriter_9", "fi-frm-mservice"),
            ResManager.loadKDString("凭证方向", "DetailExportWriter_10", "fi-frm-mservice"),
            ResManager.loadKDString("业务金额", "DetailExportWriter_11", "fi-frm-mservice"),
            ResManager.loadKDString("总账金额", "DetailExportWriter_12", "fi-frm-mservice"),
            ResManager.loadKDString("差异", "DetailExportWriter_13", "fi-frm-mservice")};
        for (int i = 0; i < captions.length; i++) {
            row.createCell(i).setCellValue(captions[i]);
        }
        return sheet;
    }

    private static Object value(Row row, String field, Map<Long, String> orgNames, Map<Long, String> accountNames) {
        switch (field) {
            case "billorg":
                long org = FrmRowUtil.getLongVal(row, field, 0L);
                // An org missing from the name map is shown by its id as text. An id of 0 means no
                // org and leaves the cell blank.
                return org == 0L ? null : orgNames.getOrDefault(org, String.valueOf(org));
            case "acctnum":
                long account = FrmRowUtil.getLongVal(row, field, 0L);
                return account == 0L ? null : accountNames.getOrDefault(account, String.valueOf(account));
            case "bizdc":
            case "dc":
                // Direction codes are shown as the name AmountDataTypeEnum gives them, and a null
                // code leaves the cell blank.
                Integer dc = row.getInteger(field);
                return dc == null ? null : AmountDataTypeEnum.getName(dc);
            default:
                // Other fields pass through unchanged, so any BigDecimal among them becomes a
                // numeric cell.
                return row.get(field);
        }
    }

    /** "number name" (or with the separator given) by id. */
    private static Map<Long, String> names(String entity, Set<Long> ids, String separator) {
        Map<Long, String> names = new HashMap<>();
        if (ids.isEmpty()) {
            return names;
        }
        for (DynamicObject item : QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", QCP.in, ids).toArray())) {
            // Each row found maps to its number, the separator and its name. Ids the query does
            // not return are absent, and value falls back to the id text for them.
            names.put(item.getLong("id"), item.getString("number") + separator + item.getString("name"));
        }
        return names;
    }
}
