package fr.belmerix.gind.storage;

/**
 * Stand-in for the storage server's API: collections of JSON documents, each carried as the text
 * of one element.
 */
public interface Storage {

    GJaxbPutResponse put(GJaxbPut request) throws Exception;

    GJaxbQueryResponse query(GJaxbQuery request) throws Exception;

    void update(GJaxbUpdate request) throws Exception;

    GJaxbRemoveResponse remove(GJaxbRemove request) throws Exception;
}
