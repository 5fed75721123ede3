package ifs.fnd.connect.process;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.IfsRuntimeException;
import ifs.fnd.base.SystemException;
import ifs.fnd.connect.ejbs.ReaderConsumerBean;
import ifs.fnd.connect.impl.ConnectFrameworkStorage;
import ifs.fnd.connect.views.BatchProcQueueMessage;
import ifs.fnd.connect.views.BatchProcQueueMessage.Props;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.Synchronization;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * A Connect Reader of type FILE: lists the files of its IN_DIRECTORY in the reader queue and makes each
 * an application message of its QUEUE.
 */
public class ReaderProcessor {

    private final ReaderContext ctx;

    public ReaderProcessor(ReaderContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Enters each new file of IN_DIRECTORY in the reader queue, in file name order, and posts a message
     * for the reader JMS queue, restricted by reader name where the reader reads in order.
     */
    public void listMessages() throws IfsException {
        // listFiles throws if the reader is not of type FILE or IN_DIRECTORY is no directory;
        // nothing is listed then.
        for (Path file : listFiles()) {
            Long id = ConnectFrameworkStorage.addReaderMessage(ctx.readerName, file.getFileName().toString());
            // null means no entry was added for this file, so no message is posted for it.
            if (id == null)
                continue;

            if (ctx.log.info) ctx.log.info("Listed file [&1] as reader message [&2]", file, id);

            // The map must be mutable, because setProperty writes into it.
            BatchProcQueueMessage msg = new BatchProcQueueMessage(0, null, new TreeMap<>());
            try {
                msg.setProperty(Props.JMS_QUEUE_NAME, ctx.readerQueue.getQueueName());
            } catch (JMSException e) {
                throw new SystemException(e, "Reader queue: &1", e.toString());
            }
            msg.setProperty(Props.INSTANCE_NAME, ctx.readerName);
            msg.setProperty(Props.READER_MESSAGE_ID, id);
            // Only readers that read in order get the restricted queue properties; the others are
            // posted unrestricted.
            if (ctx.config.inOrder) {
                msg.setProperty(Props.RESTRICTED_QUEUE_TYPE, "READER");
                msg.setProperty(Props.RESTRICTED_QUEUE_NAME, ctx.readerName);
            }
            ConnectFrameworkStorage.sendJmsMessage(msg);
        }
    }

    /**
     * Makes the listed file a Released application message of the reader's queue, posts it, deletes or
     * archives the file as the transaction commits and removes the entry. An entry that is gone is skipped.
     */
    public void processMessage(String messageId) throws IfsException {
        // The entry is removed first, so a second delivery of the same id finds null and returns.
        // messageId must be a number, or parseLong throws.
        String fileName = ConnectFrameworkStorage.removeReaderMessage(ctx.readerName, Long.parseLong(messageId));
        if (fileName == null) {
            if (ctx.log.info) ctx.log.info("Reader message [&1] is gone", messageId);
            return;
        }

        Path file = Paths.get(ctx.config.inDirectory, fileName);
        try {
            // The whole file is read as UTF-8 text. A read failure throws before the removal is
            // registered, so the file stays.
            ConnectFrameworkStorage.createApplicationMessage(ctx.config.queue, Files.readString(file, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SystemException(e, "Could not read file [&1]: &2", file, e.toString());
        }
        // Registered only after the message is created, so the file goes only with a transaction
        // that got this far.
        removeFileOnCommit(file, fileName);

        if (ctx.log.info) ctx.log.info("File [&1] made an application message of queue [&2]", file, ctx.config.queue);
    }

    /**
     * Processes the reader's entries in order until none is left or the bean's time is up.
     */
    public void processRestrictedReader(ReaderConsumerBean mdb) throws IfsException {
        for (Long id : ConnectFrameworkStorage.getReaderMessages(ctx.readerName)) {
            processMessage(String.valueOf(id));
            // Checked after each entry, so at least one entry is processed even when the time is
            // already up.
            if (mdb.maxProcessTimeElapsed())
                break;
        }
    }

    /**
     * Whether the reader has entries left.
     */
    public boolean checkRestrictedQueue() throws IfsException {
        return !ConnectFrameworkStorage.getReaderMessages(ctx.readerName).isEmpty();
    }

    /**
     * Deletes or archives the file as the transaction commits, so that a message that is rolled back keeps its file.
     */
    private void removeFileOnCommit(Path file, String fileName) throws IfsException {
        // beforeCompletion runs only before a commit, never before a rollback. An exception thrown
        // there makes the transaction roll back.
        Synchronization removal = new Synchronization() {
            @Override
            public void beforeCompletion() {
                try {
                    // REPLACE_EXISTING: a file of the same name already in the archive directory
                    // is overwritten.
                    if (ctx.config.archiveDirectory == null)
                        Files.delete(file);
                    else
                        Files.move(file, Paths.get(ctx.config.archiveDirectory, fileName), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new IfsRuntimeException(e, "Could not remove file [&1]: &2", file, e.toString());
                }
            }

            @Override
            public void afterCompletion(int status) {
            }
        };
        // Interposed synchronizations run after the ordinary ones, before the resources commit.
        try {
            ((TransactionSynchronizationRegistry) new InitialContext().lookup("java:comp/TransactionSynchronizationRegistry"))
                    .registerInterposedSynchronization(removal);
        } catch (NamingException e) {
            throw new SystemException(e, "Could not register the removal of file [&1]: &2", file, e.toString());
        }
    }

    private List<Path> listFiles() throws IfsException {
        if (!"FILE".equals(ctx.config.instanceType))
            throw new SystemException("Connect Reader [&1] of type [&2] is not supported", ctx.readerName, ctx.config.instanceType);
        Path dir = ctx.config.inDirectory == null ? null : Paths.get(ctx.config.inDirectory);
        if (dir == null || !Files.isDirectory(dir))
            throw new SystemException("IN_DIRECTORY [&1] of Connect Reader [&2] is not a directory", dir, ctx.readerName);
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> list = new ArrayList<>();
            // Only regular files are kept, sorted by path, which within one directory is name
            // order: "a10" comes before "a2".
            files.filter(Files::isRegularFile).sorted().forEach(list::add);
            return list;
        } catch (IOException e) {
            throw new SystemException(e, "Could not list IN_DIRECTORY [&1]: &2", dir, e.toString());
        }
    }
}
