package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbRemoveResponse;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.w3c.dom.Element;

/**
 * Stand-in for the storage server: an in-memory document store per storage address, shared by
 * every client of that address. Documents get an ObjectId "_id"; queries are JSON objects of
 * dotted paths and the values that they must equal.
 */
public class StorageClient implements Storage {

    private static final Map<String, Map<String, Map<ObjectId, Document>>> STORES = new ConcurrentHashMap<>();

    private final Map<String, Map<ObjectId, Document>> store;

    private StorageClient(Map<String, Map<ObjectId, Document>> store) {
        this.store = store;
    }

    public static Storage createClient(String storageAddress) {
        return new StorageClient(STORES.computeIfAbsent(storageAddress, address -> new ConcurrentHashMap<>()));
    }

    private Map<ObjectId, Document> collection(String name) {
        return store.computeIfAbsent(name, n -> new LinkedHashMap<>());
    }

    private static Element toElement(Document document) throws Exception {
        Element element = DOMUtil.getInstance().newDocument().createElementNS("http://www.gind.belmerix.fr/json", "jgind:json");
        element.setTextContent(document.toJson());
        return element;
    }

    @Override
    public GJaxbPutResponse put(GJaxbPut request) throws Exception {
        Document document = Document.parse(request.getAny().getTextContent());
        ObjectId id = new ObjectId();
        document.put("_id", id);
        synchronized (store) {
            collection(request.getCollection()).put(id, document);
        }
        GJaxbPutResponse response = new GJaxbPutResponse();
        response.setId(id.toHexString());
        return response;
    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery request) throws Exception {
        Document query = Document.parse(request.getQuery());
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        synchronized (store) {
            for (Document document : collection(request.getCollection()).values()) {
                if (query.entrySet().stream().allMatch(e -> Objects.equals(e.getValue(),
                        document.getEmbedded(Arrays.asList(e.getKey().split("\\.")), Object.class)))) {
                    response.getAny().add(toElement(document));
                }
            }
        }
        return response;
    }

    @Override
    public void update(GJaxbUpdate request) throws Exception {
        Document document = Document.parse(request.getAny().getTextContent());
        ObjectId id = new ObjectId(request.getId());
        document.put("_id", id);
        synchronized (store) {
            collection(request.getCollection()).replace(id, document);
        }
    }

    @Override
    public GJaxbRemoveResponse remove(GJaxbRemove request) throws Exception {
        Document removed;
        synchronized (store) {
            removed = collection(request.getCollection()).remove(new ObjectId(request.getId()));
        }
        GJaxbRemoveResponse response = new GJaxbRemoveResponse();
        response.setAny(removed == null ? null : toElement(removed));
        return response;
    }
}
