/*
 * Buffers DNS and socket events as backup records and writes them out as JSON batches. addDnsEvent
 * and addSocketEvent copy each event's fields into a PB_DnsEventDataBean or PB_SocketEventDataBean
 * and append it to the shared synchronized records list. saveToFile drains that list under its
 * lock, wraps the drained records in resultBean, serializes it with GsonHelper and appends the
 * text to the target file. After each save that gets past the path check, resultBean is replaced
 * with a new one.
 */
package com.ixreza.agent.android.net.backup;

import android.text.TextUtils;

import com.ixreza.agent.android.harvest.Statistics;
import com.ixreza.agent.android.util.GsonHelper;
import com.ixreza.agent.android.util.StringUtils;
import com.ixreza.net.format.DnsEventData;
import com.ixreza.net.format.SocketEventData;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BackupRecorder {
    /**
     * Wrapper for the batch being written; saveToFile fills it and then swaps in a fresh instance
     * in its finally block.
     */
    private NetResultBackupBean resultBean;
    /**
     * Synchronized so the add methods can append from any thread; saveToFile takes this list's own
     * lock to drain it in one step.
     */
    private List<NetRecordBean> records;
    public static boolean enabled = false;

    public static BackupRecorder getInstance() {
        return InstanceHolder.instance;
    }


    public BackupRecorder() {
        this.resultBean = new NetResultBackupBean();
        this.records = Collections.synchronizedList(new ArrayList<NetRecordBean>());
    }

    /**
     * Type 0 tells readers to look at the DNS payload; a null error message is stored as an empty
     * string.
     */
    public final void addDnsEvent(DnsEventData dnsEventData) {
        NetRecordBean bean = new NetRecordBean();
        // 0 marks a DNS record
        bean.setmType(0);
        PB_DnsEventDataBean data = new PB_DnsEventDataBean();
        data.setmStartSec(dnsEventData.getStart_sec());
        data.setmStartUsec(dnsEventData.getStart_usec());
        data.setmEndSec(dnsEventData.getEnd_sec());
        data.setmEndUsec(dnsEventData.getEnd_usec());
        data.setmErrCode(dnsEventData.getErrCode());
        String errMsg = dnsEventData.getErrMsg();
        data.setmErrMsg(errMsg == null?"":errMsg);
        data.setmHostname(dnsEventData.getHostname());
        data.setmIp(dnsEventData.getIp());
        data.setmPid(dnsEventData.getPid());
        data.setmTid(dnsEventData.getTid());
        data.setmType(dnsEventData.getType());
        data.setmBackground(dnsEventData.isBackground());
        bean.setmDnsMsg(data);
        records.add(bean);
    }

    /**
     * Type 1 selects the socket payload; null content becomes an empty array, so a missing payload
     * and an empty one are stored the same way.
     */
    public final void addSocketEvent(SocketEventData socketEventData) {
        NetRecordBean bean = new NetRecordBean();
        // 1 marks a socket record
        bean.setmType(1);
        PB_SocketEventDataBean data = new PB_SocketEventDataBean();
        data.setmStartSec(socketEventData.getStart_sec());
        data.setmStartUsec(socketEventData.getStart_usec());
        data.setmEndSec(socketEventData.getEnd_sec());
        data.setmEndUsec(socketEventData.getEnd_usec());
        data.setmErrCode(socketEventData.getErrCode());
        data.setmPid(socketEventData.getPid());
        data.setmTid(socketEventData.getTid());
        data.setmType(socketEventData.getType());
        byte[] content = socketEventData.getContent();
        data.setmContent(content == null?new byte[0]:content);
        data.setmLocalIP(socketEventData.getLocalIP());
        data.setmLocalPort(socketEventData.getLocalPort());
        data.setmRemoteIp(socketEventData.getRemoteIP());
        data.setmRemotePort(socketEventData.getRemotePort());
        data.setmS(socketEventData.getSocketId());
        data.setmBackground(socketEventData.isBackground());
        bean.setmSocketMsg(data);
        records.add(bean);
    }

    /**
     * An empty path returns before the try block, so the buffered batch is kept. Every other call
     * takes the batch out of the buffer first and discards it, whether or not the write succeeded.
     */
    public synchronized final void saveToFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        File saveFile = new File(filePath);
        FileWriter writer = null;
        try {
            NetRecordBean[] beans;
            // Size, copy and clear run under one lock, so an event added meanwhile lands either in
            // this batch or in the next one, never in both and never lost.
            synchronized (records) {
                beans = new NetRecordBean[records.size()];
                records.toArray(beans);
                records.clear();
            }
            if (!saveFile.exists()) {
                saveFile.createNewFile();
            }
            // Append mode, so each non-empty save adds another JSON document after whatever the
            // file already holds.
            writer = new FileWriter(saveFile, true);
            // An empty batch still leaves the file created but writes nothing to it.
            if (beans.length <= 0) {
                writer.close();
                return;
            }
            resultBean.setmRecords(beans);
            if (resultBean != null) {
                int size = resultBean.toString().length();
                // Text of 10,000,000 characters or more only triggers a user-exception report; the
                // batch is still serialized and written.
                if (size >= 10000000) {
                    Statistics.setUserException("KYLargeDataT",
                            new StringBuilder("udreqBean size : ").append(size).toString(),
                            "no error dump");
                }
            }
            GsonHelper.getInstance();
            writer.write(GsonHelper.toJson(resultBean));
            writer.flush();
            writer.close();
        }
        catch (OutOfMemoryError error) {
            // An OutOfMemoryError, for example while building the JSON, is reported under the same
            // key as the size warning; the drained records are not restored.
            Statistics.setUserException("KYLargeDataT", error.getMessage(), StringUtils.stackTraceToString(error.getStackTrace()));
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            // always start a fresh batch after a save attempt
            resultBean = null;
            resultBean = new NetResultBackupBean();
            // On the normal path the writer is already closed; Writer.close on a closed stream has
            // no further effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
