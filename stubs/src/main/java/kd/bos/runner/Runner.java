// Runner: does the platform's part on this machine: opens a form with its plug-ins and takes one user action a line from stdin.
package kd.bos.runner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.DataStore;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class Runner {
    private static final String USAGE = "usage: Runner <formId> <data.json> [userId orgId]\n"
            + "actions: param k v|\"text\" | open [pk] | set field value [row] | click key | item [toolbar] key | op key\n"
            + "         f7 field [row] | view field [row] | return actionId [id[:name] ...|text|json] | confirm yes|no\n"
            + "         select entry row ... | select pk ... (list) | tab key [tabap] | link field row | rowclick pk | dblclick pk\n"
            + "         filter field | search field value | enter [n] (open a shown form) | back (close it) | print";

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println(USAGE);
            System.exit(2);
        }
        String formId = args[0];
        RequestContext.set(args.length > 2 ? Long.parseLong(args[2]) : 1L, args.length > 3 ? Long.parseLong(args[3]) : 1L);
        DataStore.load(args[1]);
        Map<String, Object> params = new LinkedHashMap<>();
        FormRuntime rt = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] w = line.split("\\s+");
            try {
                if ("param".equals(w[0])) {
                    String value = w.length > 2 ? line.split("\\s+", 3)[2] : null;
                    // a number is a Long; "quoted" text stays a string
                    params.put(w[1], value != null && value.matches("-?\\d+") ? Long.valueOf(value)
                            : value != null && value.matches("\".*\"") ? value.substring(1, value.length() - 1) : value);
                    continue;
                }
                if ("open".equals(w[0]) || rt == null) {
                    rt = FormRuntime.open(formId, params, "open".equals(w[0]) && w.length > 1 ? w[1] : null);
                    if ("open".equals(w[0])) {
                        flush(rt);
                        continue;
                    }
                }
                if ("enter".equals(w[0])) {
                    rt = rt.openShown(w.length > 1 ? Integer.parseInt(w[1]) : -1);
                    System.out.println("  (in " + rt.getMetadata().getKey() + ")");
                } else if ("back".equals(w[0])) {
                    rt.getView().close();
                } else {
                    act(rt, w, line);
                }
            } catch (RuntimeException e) {
                System.out.println("exception: " + e);
                e.printStackTrace();
            }
            if (rt == null) {
                continue;
            }
            flush(rt);
            while (rt.getView().isClosed() && rt.getParent() != null) {
                rt = rt.getParent();
                System.out.println("  (back in " + rt.getMetadata().getKey() + ")");
            }
        }
    }

    /** Prints what the form (and the forms that opened it) recorded. */
    private static void flush(FormRuntime rt) {
        for (FormRuntime f = rt; f != null; f = f.getParent()) {
            for (String record : f.takeRecords()) {
                System.out.println("  " + (f == rt ? "" : "[" + f.getMetadata().getKey() + "] ") + record);
            }
        }
    }

    private static int row(String[] w, int i) {
        return w.length > i ? Integer.parseInt(w[i]) : -1;
    }

    private static void act(FormRuntime rt, String[] w, String line) {
        switch (w[0]) {
            case "set":
                rt.setValue(w[1], w.length > 2 && !"null".equals(w[2]) ? w[2] : null, row(w, 3));
                break;
            case "click":
                rt.click(w[1]);
                break;
            case "item":
                rt.itemClick(w.length > 2 ? w[1] : null, w[w.length - 1]);
                break;
            case "op":
                rt.doOperation(w[1]);
                break;
            case "f7":
                rt.f7(w[1], row(w, 2));
                break;
            case "view":
                rt.viewDetail(w[1], row(w, 2));
                break;
            case "return":
                rt.returnData(w[1], returnData(w, line));
                break;
            case "confirm":
                rt.confirm("yes".equalsIgnoreCase(w[1]));
                break;
            case "select":
                if (w.length > 1 && rt.getModel().isEntry(w[1])) {
                    int[] rows = new int[w.length - 2];
                    for (int i = 2; i < w.length; i++) {
                        rows[i - 2] = Integer.parseInt(w[i]);
                    }
                    rt.selectRows(w[1], rows);
                } else {
                    rt.selectListRows((Object[]) Arrays.copyOfRange(w, 1, w.length));
                }
                break;
            case "tab":
                rt.selectTab(w.length > 2 ? w[2] : "tabap", w[1]);
                break;
            case "link":
                rt.hyperLink(w[1], row(w, 2));
                break;
            case "rowclick":
                rt.rowClick(w[1]);
                break;
            case "dblclick":
                rt.rowDoubleClick(w[1]);
                break;
            case "filter":
                rt.filterColumn(w[1]);
                break;
            case "search":
                rt.search(w[1], w.length > 2 ? w[2] : "");
                break;
            case "print":
                System.out.print(rt.print());
                break;
            default:
                System.out.println("unknown action: " + w[0] + "\n" + USAGE);
        }
    }

    /** Ids (id or id:name) give a ListSelectedRowCollection; anything else is handed on as the text itself. */
    private static Object returnData(String[] w, String line) {
        if (w.length < 3) {
            return null;
        }
        String rest = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
        List<ListSelectedRow> rows = new ArrayList<>();
        for (int i = 2; i < w.length; i++) {
            if (!w[i].matches("-?\\d+(:.*)?")) {
                return rest;
            }
            String[] parts = w[i].split(":", 2);
            ListSelectedRow row = new ListSelectedRow(Long.valueOf(parts[0]));
            row.setName(parts.length > 1 ? parts[1] : null);
            rows.add(row);
        }
        ListSelectedRowCollection data = new ListSelectedRowCollection();
        data.addAll(rows);
        return data;
    }
}
