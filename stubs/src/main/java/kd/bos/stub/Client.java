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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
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
            } catch (RuntimeException e) {
                out.println("  failed: " + e);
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
                FormShowParameter parameter = "list".equals(words[0]) ? new ListShowParameter() : new FormShowParameter();
                parameter.setFormId(words[1]);
                if (parameter instanceof ListShowParameter) {
                    ((ListShowParameter) parameter).setBillFormId(words[1]);
                }
                for (int i = 2; i < words.length; i++) {
                    String[] keyValue = words[i].split("=", 2);
                    parameter.setCustomParam(keyValue[0], keyValue[1]);
                }
                Page.open(parameter, null);
                break;
            case "set":
                current.getModel().setValue(words[1], words[2], words.length > 3 ? Integer.parseInt(words[3]) : 0);
                break;
            case "click":
                current.click(words[1]);
                break;
            case "item":
                current.item(words[1]);
                break;
            case "event":
                current.customEvent(words[1], words.length > 2 ? words[2] : null);
                break;
            case "f7":
                current.f7(words[1], words.length > 2 ? words[2] : null, 0);
                break;
            case "select":
                int[] rows = new int[words.length - 1];
                for (int i = 1; i < words.length; i++) {
                    rows[i - 1] = Integer.parseInt(words[i]);
                }
                current.select(rows);
                break;
            case "show":
                out.println("  " + (words.length > 1 ? words[1] + " = " + Page.display(current.getModel().getValue(words[1]))
                        : Page.describe(current.getModel().getDataEntity())));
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
        List<Page> opened = new ArrayList<>(Page.pages().subList(pages, Page.pages().size()));
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).isClosed()) {
                current = opened.get(i);
                break;
            }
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
