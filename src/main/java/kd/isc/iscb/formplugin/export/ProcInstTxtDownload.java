/*
 * Packs process instance logs into an in-memory zip, one text entry per instance id holding the
 * log map as JSON in UTF-8, and returns a URL from DownloadUtil.getZipUrl. Entry names are built
 * from the state, process number, flow number and an optional digest, then trimmed and cleaned.
 */
package kd.isc.iscb.formplugin.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json2;
import kd.isc.iscb.util.misc.StringUtil;

public class ProcInstTxtDownload extends AbstractPrcoInstDownload implements  FileDownload {
    private List<Object> instIds;

    public ProcInstTxtDownload(List<Object> instIds) {
        this.instIds = instIds;

    }

    @Override
    public String download() throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            try (ZipOutputStream zipOutputStream = new ZipOutputStream(out)) {
                buildByteOutputStream(zipOutputStream);
            }
            // The zip stream is closed in its own block first, so its end records are written
            // before the bytes are copied.
            try (InputStream input = new ByteArrayInputStream(out.toByteArray())) {
                return DownloadUtil.getZipUrl(input, ResManager.loadKDString("流程实例_", "ProcInstTxtDownload_0", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    private void buildByteOutputStream(ZipOutputStream zipOutputStream) throws IOException {
        for (final Object id : this.instIds) {
            Map<String, Object> log = buildLog(id);
            // ZipOutputStream rejects a second entry with the same name, so logs whose name fields
            // coincide produce a clash.
            ZipEntry zipEntry = new ZipEntry(getFileName(log));
            // Each entry is opened, written and closed before the next one starts.
            zipOutputStream.putNextEntry(zipEntry);
            byte[] bytes = Json2.toString(log).getBytes(D.UTF_8);
            zipOutputStream.write(bytes);
            zipOutputStream.closeEntry();
        }
    }

    private String getFileName(Map<String, Object> log) {
        String s = log.get("proc_state") + "-" + log.get("proc_number") + '-' + log.get("flow_number");
        String flow_digest = D.s(log.get("flow_digest"));
        // The digest part is added only when the digest is not exactly "...".
        if (!"...".equals(flow_digest)) {
            s += String.format(ResManager.loadKDString("-摘要-%s", "ProcInstTxtDownload_2", "isc-iscb-platform-formplugin", new Object[0])
                    , flow_digest);
        }
        // The name is cut to 240 characters before illegal characters are removed and ".txt" is
        // appended.
        String trim = StringUtil.trim(s, 240);
        return FileUtil.removeIllegalChar(trim) + ".txt";
    }
}
