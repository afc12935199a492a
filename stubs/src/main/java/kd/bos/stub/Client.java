// Stand-in for the host platform (kd.bos), not the real one.
package kd.bos.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.F7SelectedList;
import kd.bos.list.ListShowParameter;

/**
 * The start of the program: drives pages as the host's web client would, one command a line,
 * from the file named as the argument or from standard input, and prints after each command
 * what the pages showed.
 */
public final class Client {
    private final PrintStream out;
    private final Map<Page, Integer> printed = new HashMap<>();
    private Page current;

    public Client(PrintStream out) {
        this.out = out;
    }

    static {
        // the xlsx library logs through log4j's interface; the stand-in has no log4j of its own
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    public static void main(String[] args) throws IOException {
        try (BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            new Client(new PrintStream(System.out, true, "UTF-8")).run(in);
        }
    }

    public void run(BufferedReader in) throws IOException {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                execute(line);
            } catch (KDException e) {
                // the host shows a business exception of a plug-in to the user as a message
                out.println("  message: " + e.getMessage());
            } catch (RuntimeException e) {
                out.println("  failed: " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
            }
            printNew();
        }
    }

    /** The page the commands act on. */
    public Page getCurrent() {
        return current;
    }

    public void execute(String line) {
        String[] words = line.split("\\s+");
        int pages = Page.pages().size();
        for (Page page : new ArrayList<>(Page.pages())) {
            page.restore();
        }
        switch (words[0]) {
            case "login":
                DynamicObject user = Store.reference("bos_user", words[1]);
                RequestContext.login(Long.parseLong(words[1]), user == null ? "" : user.getString("name"),
                        Long.parseLong(words[2]));
                out.println("  user " + (user == null ? words[1] : Page.display(user)) + ", org "
                        + Page.display(Store.reference("bos_org", words[2])));
                break;
            case "open":
            case "list":
                FormShowParameter parameter = "list".equals(words[0]) ? new ListShowParameter()
                        : !"form".equals(Meta.form(words[1]).getKind()) ? new BillShowParameter() : new FormShowParameter();
                parameter.setFormId(words[1]);
                if (parameter instanceof ListShowParameter) {
                    ((ListShowParameter) parameter).setBillFormId(words[1]);
                }
                for (int i = 2; i < words.length; i++) {
                    String[] keyValue = words[i].split("=", 2);
                    if ("pk".equals(keyValue[0])) {
                        ((BillShowParameter) parameter).setPkId(keyValue[1]);
                        parameter.setStatus(OperationStatus.EDIT);
                    } else if ("status".equals(keyValue[0])) {
                        parameter.setStatus(OperationStatus.valueOf(keyValue[1]));
                    } else {
                        parameter.setCustomParam(keyValue[0], typed(keyValue[1]));
                    }
                }
                Page.open(parameter, null);
                break;
            case "set":
                int row = focus(words[1], words.length > 3 ? Integer.parseInt(words[3]) : 0);
                // a text may hold line breaks, written \n
                words[2] = words[2].replace("\\n", "\n");
                Object value = "null".equals(words[2]) ? null
                        : current.getModel().getProperty(words[1]) instanceof MulBasedataProp ? words[2].split(",") : words[2];
                current.getModel().setValue(words[1], value, row);
                break;
            case "click":
                focus(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
                current.click(words[1]);
                break;
            case "op":
                current.operate(words[1], words.length > 2 ? words[2] : "entryentity");
                break;
            case "row":
                current.focusRow(words[1], Integer.parseInt(words[2]));
                ((EntryGrid) current.getControl(words[1])).rowClick(Integer.parseInt(words[2]));
                break;
            case "cell":
                current.focusRow(words[1], Integer.parseInt(words[3]));
                ((EntryGrid) current.getControl(words[1])).cellClick(words[2], Integer.parseInt(words[3]));
                break;
            case "pick":
                current.pick(indexes(words));
                current = current.getParent();
                break;
            case "return":
                current.returnDataToParent(line.substring(line.indexOf(' ') + 1));
                current.close();
                current = current.getParent();
                break;
            case "wait":
                waitForWork(words.length > 1 ? Integer.parseInt(words[1]) : 30);
                break;
            case "taskclick":
                // the newest job in the background-task list
                kd.bos.schedule.form.JobForm.clickLast();
                break;
            case "cache":
                // what a form outside this product would have put in the page cache
                current.getPageCache().put(words[1], words[2]);
                break;
            case "answer":
                current.answer(MessageBoxResult.valueOf(words[1]));
                break;
            case "link":
                current.link(words[1], Integer.parseInt(words[2]));
                break;
            case "filter":
                // filter <grid> <field> <op> <v1[,v2]> [and|or]; op notin stands for "not in"
                SimpleFilterRow filterRow = new SimpleFilterRow(words[2], words[3].replace("notin", "not in"),
                        Arrays.asList(words[4].split(",")));
                filterRow.setLogic(words.length > 5 ? words[5] : "and");
                ((FilterGrid) current.getControl(words[1])).addFilterRow(filterRow);
                break;
            case "node":
                ((TreeView) current.getControl(words[1])).nodeClick(words[2]);
                break;
            case "search":
                ((Search) current.getControl(words[1])).search(words.length > 2 ? words[2] : null,
                        words.length > 3 ? Arrays.asList(words[3].split(",")) : null);
                break;
            case "remove":
                ((F7SelectedList) current.getControl(words[1])).remove(words.length > 2 ? words[2] : null);
                break;
            case "item":
                current.item(words[1]);
                break;
            case "event":
                current.customEvent(words[1], words.length > 2 ? words[2] : null);
                break;
            case "f7":
                current.f7(words[1], words.length > 2 ? words[2] : null, words.length > 3 ? Integer.parseInt(words[3]) : 0);
                break;
            case "filterf7":
                out.println("  filter: " + ((FilterContainer) current.getControl(words[1])).fireBeforeF7Select(words[2]).getQfilters());
                break;
            case "colfilter":
                out.println("  filter: " + current.columnFilter(words[1]));
                break;
            case "upload":
                // "download" names the file the pages downloaded last
                ((AttachmentPanel) current.getControl(words[1])).upload(new java.io.File("download".equals(words[2])
                        ? lastDownload() : words[2]));
                break;
            case "cells":
                // the cells of the workbook (or the lines of the text) the pages downloaded last
                printCells(lastDownload());
                break;
            case "select":
                current.select(indexes(words));
                break;
            case "show":
                show(words.length > 1 ? words[1] : null);
                break;
            case "close":
                current.close();
                current = current.getParent();
                break;
            case "back":
                current = current.getParent();
                break;
            default:
                throw new IllegalArgumentException("unknown command " + words[0]);
        }
        while (current != null && current.isClosed()) {
            current = current.getParent();
        }
        List<Page> opened = new ArrayList<>(Page.pages().subList(pages, Page.pages().size()));
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isClosed()) {
                current = opened.get(i);
                break;
            }
        }
    }

    /** A param as the caller would pass it: whole numbers as Long, true/false as Boolean, else text. */
    private static Object typed(String value) {
        return value.matches("-?\\d{1,18}") ? (Object) Long.valueOf(value)
                : "true".equals(value) || "false".equals(value) ? (Object) Boolean.valueOf(value) : value;
    }

    /**
     * Lets background work run: ticks the started progress bars of the open pages, as the web
     * client polls them, until the queues are idle and no bar runs, or the seconds pass.
     */
    private static void waitForWork(int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        boolean running = true;
        while (running && System.currentTimeMillis() < end) {
            running = !Queues.isIdle();
            for (Page page : new ArrayList<>(Page.pages())) {
                running |= !page.isClosed() && page.tickProgress();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String lastDownload() {
        String path = null;
        for (Page page : new ArrayList<>(Page.pages())) {
            for (String line : page.getShown()) {
                path = line.startsWith("download: ") ? line.substring("download: ".length()) : path;
            }
        }
        return path;
    }

    private void printCells(String path) {
        if (!path.endsWith(".xlsx")) {
            // a text download, such as a log
            try {
                java.nio.file.Files.readAllLines(java.nio.file.Paths.get(path)).forEach(text -> out.println("  " + text));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return;
        }
        org.apache.poi.ss.usermodel.DataFormatter formatter = new org.apache.poi.ss.usermodel.DataFormatter();
        try (org.apache.poi.ss.usermodel.Workbook book = org.apache.poi.ss.usermodel.WorkbookFactory.create(new java.io.File(path))) {
            for (org.apache.poi.ss.usermodel.Sheet sheet : book) {
                for (org.apache.poi.ss.usermodel.Row row : sheet) {
                    List<String> cells = new ArrayList<>();
                    for (int i = 0; i < row.getLastCellNum(); i++) {
                        cells.add(formatter.formatCellValue(row.getCell(i)));
                    }
                    out.println("  " + sheet.getSheetName() + "!" + (row.getRowNum() + 1) + ": " + String.join(" | ", cells));
                }
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static int[] indexes(String[] words) {
        int[] rows = new int[words.length - 1];
        for (int i = 1; i < words.length; i++) {
            rows[i - 1] = Integer.parseInt(words[i]);
        }
        return rows;
    }

    /** Moves the focus of a field's entry to the row, as clicking into that row does; returns the row. */
    private int focus(String field, int row) {
        IDataEntityProperty p = current.getModel().getProperty(field);
        String owner = p == null ? null : ((DynamicProperty) p).getParent().getName();
        if (owner != null && !owner.equals(current.getModel().getDataEntityType().getName())) {
            current.focusRow(owner, row);
        }
        return row;
    }

    /** Prints the header, a field, or the rows of an entry. */
    private void show(String key) {
        IDataEntityProperty p = key == null ? null : current.getModel().getProperty(key);
        if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
            DynamicObjectCollection rows = current.getModel().getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                out.println("  " + key + "[" + i + "]: " + Page.describe(rows.get(i)));
            }
        } else {
            out.println("  " + (key != null ? key + " = " + Page.display(current.getModel().getValue(key))
                    : Page.describe(current.getModel().getDataEntity())));
        }
    }

    private void printNew() {
        for (Page page : new ArrayList<>(Page.pages())) {
            List<String> lines = page.getShown();
            int from = printed.getOrDefault(page, 0);
            for (int i = from; i < lines.size(); i++) {
                out.println("  [" + page.getPageId() + "] " + lines.get(i));
            }
            printed.put(page, lines.size());
        }
    }
}
