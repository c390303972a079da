/*
 * Message keys for failures, used as exception messages rather than readable text. For example,
 * BackupItems.save throws a RuntimeException whose message is ERROR_FILE_SERIALIZE_FAILED. Every
 * value is a distinct dotted lowercase key, so code that compares a message against one of these
 * constants relies on the value staying unchanged.
 */
package com.melnozo.model.utils;

public class Errors {
    public static final String ERROR_METHOD_NOT_IMPLEMENTED = "error.method.not.implemented";
    public static final String ERROR_FILE_SERIALIZE_FAILED = "error.file.serialize.failed";
    public static final String ERROR_FILE_DESERIALIZE_FAILED = "error.file.deserialize.failed";
    public static final String ERROR_APP_NOT_EXIST = "error.app.not.exist";
    /**
     * Keys for failures in individual operations on a storage file: checking existence, creating,
     * opening streams, listing, space and archives.
     */
    public static final String ERROR_FILE_EXISTS_FAILED = "error.file.exists.failed";
    public static final String ERROR_FILE_CREATE_FAILED = "error.file.create.failed";
    public static final String ERROR_FILE_GET_WRITE_STREAM_FAILED = "error.file.getwritestream.failed";
    public static final String ERROR_FILE_GET_READ_STREAM_FAILED = "error.file.getreadstream.failed";
    public static final String ERROR_FILE_IS_DIRESTORY_FAILED = "error.file.isdirectory.failed";
    public static final String ERROR_FILE_LIST_FILES_FAILED = "error.file.listfiles.failed";
    public static final String ERROR_FILE_NOT_ENOUGH_SPACE_FAILED = "error.file.notenoughspace.failed";
    public static final String ERROR_FILE_ARCHIVE_CREATE_FAILED = "error.file.archive.create.failed";
    public static final String ERROR_FILE_ARCHIVE_ADD_FAILED = "error.file.archive.add.failed";
    /**
     * Keys for a missing context and for failed contact updates or deletions.
     */
    public static final String ERROR_CONTEXT_NOT_FOUND = "error.context.not.found";
    public static final String ERROR_CONTACT_UPDATE_FAILED = "error.contact.update.failed";
    public static final String ERROR_CONTACT_DELETE_FAILED = "error.contact.delete.failed";
    /**
     * Key for an item whose type does not fit the operation.
     */
    public static final String ERROR_ITEM_WRONG_TYPE = "error.item.wrong.type";
    public static final String ERROR_FILE_NOT_FOUND = "error.file.not.found";
    /**
     * Keys for a remote file with a bad path, a failed open, or a failed file system.
     */
    public static final String ERROR_DROPBOX_FILE_INVALID_PATH = "error.dropboxfile.invalidpath";
    public static final String ERROR_DROPBOX_FILE_OPEN_FAILED = "error.dropboxfile.open.failed";
    public static final String ERROR_DROPBOX_FILE_SYSTEM_FAILED = "error.dropboxfilesystem.failed";
}
