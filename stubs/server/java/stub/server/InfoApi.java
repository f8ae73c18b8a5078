package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/** Legal documents with their files, health facilities and the FAQ. */
public class InfoApi {

    static final Map<String, String> FACILITY_TYPES = new HashMap<>();

    static {
        FACILITY_TYPES.put("puskesmas", "Puskesmas");
        FACILITY_TYPES.put("rumah_sakit_kabupaten", "Rumah Sakit Kabupaten");
        FACILITY_TYPES.put("rumah_sakit_provinsi", "Rumah Sakit Provinsi");
        FACILITY_TYPES.put("pustu", "Puskesmas Pembantu");
        FACILITY_TYPES.put("klinik", "Klinik");
    }

    static void register(StandInServer s) {
        s.store.seed("info");
        s.publicRoute("GET", "legal-documents", InfoApi::legalDocuments);
        s.publicRoute("GET", "legal-documents/{id}/download", InfoApi::download);
        s.publicRoute("POST", "legal-documents/{id}/increment-download", InfoApi::incrementDownload);
        s.publicRoute("GET", "health-facilities", InfoApi::healthFacilities);
        s.publicRoute("GET", "edukasi/faqs", r -> Store.array(r.store.all("faqs")));
    }

    /** The documents with the size of their stored file in bytes. */
    static Object legalDocuments(Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject document : r.store.all("legal_documents")) {
            JsonObject json = document.deepCopy();
            byte[] file = r.store.file(Store.str(document, "file_path"));
            json.addProperty("file_size", file == null ? 0 : file.length);
            list.add(json);
        }
        return list;
    }

    static Object download(Request r) {
        JsonObject document = r.store.find("legal_documents", r.path("id"));
        String path = Store.str(document, "file_path");
        byte[] file = r.store.file(path);
        if (file == null) throw new StandInServer.HttpError(404, "File tidak ditemukan");
        return new StandInServer.Raw(file, Store.contentType(path));
    }

    static Object incrementDownload(Request r) {
        JsonObject document = r.store.find("legal_documents", r.path("id"));
        document.addProperty("download_count", (int) Store.num(document, "download_count") + 1);
        return document;
    }

    /** Facilities with their type label and the address completed by the district. */
    static Object healthFacilities(Request r) {
        JsonArray list = new JsonArray();
        for (JsonObject facility : r.store.all("health_facilities")) {
            JsonObject json = facility.deepCopy();
            JsonObject district = r.store.get("districts", Store.str(facility, "district_id"));
            String address = Store.str(facility, "address");
            json.addProperty("type_name", FACILITY_TYPES.get(Store.str(facility, "type")));
            json.addProperty("full_address", district == null ? address
                    : address + ", Kec. " + Store.str(district, "name") + ", Kab. Kepulauan Sangihe");
            list.add(json);
        }
        return list;
    }
}
