/*
 * Runs one queued download, looked up by key in the manager's task map, as a resumable HTTP GET
 * that writes straight into the target file and reports to the task's listener. Before any network
 * work it can refuse the task because the queue is over its limit, because the URL failed within
 * the last ten minutes, or because it was cancelled. The transfer resumes from an offset saved per
 * file name, retries up to the task's retry count, and flips the manager's shared forceIp and
 * forceDirect flags after each failure so the next try uses another route. The finally block
 * always saves or clears the resume offset, reports traffic and calls finishTask.
 */
package unnamed;

import android.net.NetworkInfo;
import android.net.Proxy;

import com.tencent.mobileqq.emoticon.DownloadInfo;
import com.tencent.mobileqq.transfile.FMTSrvAddrProvider;
import com.tencent.mobileqq.utils.HttpDownloadUtil;
import com.tencent.mobileqq.utils.NetworkUtil;
import com.tencent.mobileqq.utils.httputils.PkgTools;
import com.tencent.mobileqq.vip.DownloadListener;
import com.tencent.mobileqq.vip.DownloadTask;
import com.tencent.mobileqq.vip.DownloaderFactory;
import com.tencent.qphone.base.util.QLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class DownloadTaskRunnable implements Runnable
{
  /**
   * Shared with other runnables; its config flags and failTimeMap are read and changed here.
   */
  final DownloadManager manager;

  final String key;

  DownloadTaskRunnable(DownloadManager manager, String key)
  {
    this.manager = manager;
    this.key = key;
  }

  @Override
  public void run()
  {
    DownloadTask task;
    synchronized (this.manager.taskMap)
    {
      // The map is read under its own lock; a task removed before this runs ends the runnable with
      // no callbacks.
      task = this.manager.taskMap.get(this.key);
    }
    if (task == null)
      return;
    task.running.set(true);
    DownloadListener listener = task.getListener();
    if (listener != null)
      listener.onStart(task);
    // The limit is checked after onStart, so a rejected task sees onStart followed by onDone with
    // status -3.
    if ((this.manager.config.maxTaskCount > 0) && (this.manager.taskMap.size() > this.manager.config.maxTaskCount))
    {
      if (listener != null)
      {
        task.status.set(-3);
        listener.onDone(task);
      }
      DownloadManager.finishTask(this.manager, task);
      return;
    }
    if (this.manager.config.retryEnabled)
    {
      int lastFailTime;
      if (this.manager.failTimeMap.get(this.key) == null)
        lastFailTime = 0;
      else
        lastFailTime = this.manager.failTimeMap.get(this.key);
      // Fail times are in seconds: a failure stored at 1000 blocks a run at 1500 because 1500 <
      // 1600, while a run at 1700 clears the entry and goes on.
      if (lastFailTime > 0)
      {
        // a url that failed is not tried again within ten minutes
        if ((int) (System.currentTimeMillis() / 1000L) < lastFailTime + 600)
        {
          if (listener != null)
          {
            task.status.set(-4);
            listener.onDone(task);
          }
          DownloadManager.finishTask(this.manager, task);
          return;
        }
        this.manager.failTimeMap.remove(this.key);
      }
    }
    if (QLog.isColorLevel())
      QLog.d(DownloadManager.TAG, 2, "doTask | download start | task=" + task);
    if (task.cancelled.get())
    {
      if (listener != null)
        listener.onCancel(task);
      DownloadManager.finishTask(this.manager, task);
      return;
    }
    if (task.status.get() != 2)
      return;

    Object lock = new Object();
    long pos = 0L;
    long fileSize = 0L;
    long lastModify = 0L;
    long bytesRead = 0L;
    HttpEntity entity = null;
    InputStream in = null;
    RandomAccessFile raf = null;
    DownloadInfo info = null;
    boolean connected = false;
    boolean useProxy = false;
    try
    {
      info = new DownloadInfo(task.url, null, 0);
      NetworkInfo activeNetworkInfo = PkgTools.getActiveNetworkInfo();
      if (activeNetworkInfo == null)
        throw new Exception("doTask | download fail | activeNetworkInfo is null url:" + task.url);
      // Only checks that the URL is well formed; a malformed one throws and reaches the catch as a
      // failure.
      new URL(task.url);
      long startTime = System.currentTimeMillis();
      HttpGet get = new HttpGet(task.url);
      HttpParams params = new BasicHttpParams();
      params.setParameter("http.connection.timeout", 60000);
      params.setParameter("http.socket.timeout", 60000);
      params.setParameter("Accept-Encoding", "identity");
      long[] localConf = DownloaderFactory.getLocalConf(task.file.getName());
      // The saved state is an array of offset, total size and last-modified time for this file
      // name.
      pos = localConf[0];
      fileSize = localConf[1];
      lastModify = localConf[2];
      // A fresh download needs the parent directory to exist before the RandomAccessFile is
      // opened.
      if (pos < 1L)
      {
        pos = 0L;
        File parentFile = task.file.getParentFile();
        if ((parentFile != null) && (!parentFile.exists()) && (!parentFile.mkdirs()))
          throw new Exception("doTask | mkdirs fail ,dir=" + parentFile.getAbsolutePath());
      }
      if (QLog.isColorLevel())
        QLog.d(DownloadManager.TAG, 2, "doTask | getLocalConf pos=" + pos + ",fileSize=" + fileSize + ",lastModify=" + lastModify);

      int bufferSize = 2048;
      for (int retry = 0; ; retry++)
      {
        boolean success = false;
        // Sent on every try with the current offset, so a retry asks only for what is still
        // missing.
        get.setHeader("Range", "bytes=" + pos + "-");
        info.reset();
        get.removeHeaders("Host");
        // The IP route is used only when direct IP is enabled globally and the previous outcome
        // set forceIp; the Host header keeps the real host name.
        if (DownloaderFactory.ipDirectEnabled && this.manager.config.forceIp)
        {
          HttpDownloadUtil.replaceHostWithIp(info);
          if (info.usingIp)
            get.addHeader("Host", info.host);
        }
        get.setURI(URI.create(info.url));
        String apnType = PkgTools.matchApnType(activeNetworkInfo.getExtraInfo());
        // A changed APN clears forceDirect, since a proxy failure seen on the old APN says nothing
        // about the new one.
        if (!apnType.equals(this.manager.config.apnType))
        {
          this.manager.config.forceDirect = false;
          this.manager.config.apnType = apnType;
        }
        String defaultHost = null;
        int defaultPort = 0;
        // On a mobile network the system default proxy is used unless an earlier failure set
        // forceDirect; WAP APNs also get the target host in X-Online-Host.
        if (NetworkUtil.isMobileNetwork(activeNetworkInfo))
        {
          if (!this.manager.config.forceDirect)
          {
            defaultHost = Proxy.getDefaultHost();
            defaultPort = Proxy.getDefaultPort();
            if ((defaultHost != null) && (defaultPort > 0))
            {
              params.setParameter("http.route.default-proxy", new HttpHost(defaultHost, defaultPort));
              useProxy = true;
            }
          }
          if (apnType.equals(PkgTools.CM_WAP_APN) || apnType.equals(PkgTools.UNI_WAP_APN) || apnType.equals(PkgTools.THREE_G_WAP_APN))
            get.setHeader("X-Online-Host", info.host);
        }
        else
        {
          // Non-mobile networks read in 4096-byte chunks and never use the proxy.
          bufferSize = 4096;
          useProxy = false;
        }
        params.setIntParameter("http.socket.buffer-size", bufferSize);
        get.setParams(params);
        if (QLog.isColorLevel())
          QLog.d(DownloadManager.TAG, 2, "forceIp:" + this.manager.config.forceIp + " forceDirect:" + this.manager.config.forceDirect + " useProxy:" + useProxy + " apnType:" + apnType + " defaultHost:" + defaultHost + " defaltPort:" + defaultPort + " url:" + info.url);
        connected = false;
        HttpResponse response = HttpDownloadUtil.httpClient.execute(get);
        connected = true;
        int statusCode = response.getStatusLine().getStatusCode();
        if (QLog.isColorLevel())
          QLog.d(DownloadManager.TAG, 2, "doTask | statusCode=" + statusCode);
        // Any other status leaves success false and goes to the retry branch below.
        if ((200 == statusCode) || (206 == statusCode))
        {
          entity = response.getEntity();
          long contentLength = entity.getContentLength();
          if (contentLength < 1L)
            throw new Exception("doTask | contentLen is zero,url=" + task.url);
          long newLastModify = 0L;
          if (response.containsHeader("last-modified"))
            newLastModify = Date.parse(response.getFirstHeader("last-modified").getValue());
          // Whether to resume is decided by sizes: saved pos 3000 and fileSize 10000 with a 206 of
          // 7000 bytes match, since 3000 + 7000 = 10000; a full 200 reply of 10000 bytes does not
          // match, so pos resets to 0 and the file is rewritten from the start.
          if (pos == 0L)
          {
            lastModify = newLastModify;
            fileSize = contentLength;
          }
          else if ((fileSize == 0L) || (fileSize != pos + contentLength))
          {
            // the saved state does not match the response, start over
            fileSize = contentLength;
            pos = 0L;
          }
          if (QLog.isColorLevel())
            QLog.d(DownloadManager.TAG, 2, "doTask | contentLen=" + contentLength + ",pos=" + pos + ",fileSize=" + fileSize + ",lastModify=" + lastModify + ",newLastModify=" + newLastModify);
          // No saved time, or an equal one, means the partial bytes still belong to the same
          // remote file.
          if ((lastModify == 0L) || (lastModify == newLastModify))
          {
            raf = new RandomAccessFile(task.file, "rwd");
            // The file is sized to the full length first and then written at the offset, so a
            // resumed run fills in only the tail.
            raf.setLength(fileSize);
            raf.seek(pos);
            in = entity.getContent();
            byte[] buffer = new byte[bufferSize];
            // Cancelling stops the loop between chunks; pos is kept so the finally block can save
            // it for a later resume.
            while (!task.cancelled.get() && (pos < fileSize))
            {
              int read = in.read(buffer);
              if (read == -1)
                break;
              bytesRead += read;
              pos += read;
              raf.write(buffer, 0, read);
              if (listener != null)
              {
                task.status.set(2);
                task.setProgress(fileSize, pos);
                listener.onProgress(task);
              }
            }
            // A stream that ends early leaves pos below fileSize, which counts as a failed try.
            if (pos == fileSize)
            {
              if (listener != null)
              {
                task.percent = 100.0F;
                task.status.set(3);
                listener.onDone(task);
              }
              success = true;
            }
            else
            {
              success = false;
            }
            if (QLog.isColorLevel())
              QLog.i(DownloadManager.TAG, 2, "doTask | download ret=" + success + " | cost " + (System.currentTimeMillis() - startTime) + ",url=" + task.url);
            task.file.setLastModified(System.currentTimeMillis());
          }
          else
          {
            // the remote file changed since the partial download, drop it
            DownloaderFactory.deleteLocalConf(task.file.getName());
            // With pos 0 the next try gets the whole file and, by the pos == 0 branch, takes the
            // new last-modified time.
            pos = 0L;
            if (task.file.exists())
              task.file.delete();
          }
        }

        if (!task.cancelled.get() && !success)
        {
          // An unread answer would keep its pooled connection leased.
          EntityUtils.consume(response.getEntity());
          // A failure over an IP marks that IP bad and returns to the host name next time; a
          // failure over the host name turns on forceIp, so routes alternate.
          if (info.usingIp)
          {
            this.manager.config.forceIp = false;
            FMTSrvAddrProvider.getInstance().markIpFailed(5, info.url);
            DownloaderFactory.reportIpFail(info.url, task.file.getName(), -1, this.manager.reportTarget);
          }
          else
          {
            this.manager.config.forceIp = true;
          }
          // Tries run with retry from 0 up to retryTimes, so retryTimes 2 allows three tries
          // before the URL is put on the ten-minute cooldown.
          if (retry >= task.retryTimes)
          {
            int failTime = (int) (System.currentTimeMillis() / 1000L);
            if (this.manager.config.retryEnabled)
              this.manager.failTimeMap.put(task.url, failTime);
            throw new Exception("doTask | download fail | try over url=" + task.url + ",change forceIp=" + this.manager.config.forceIp);
          }
          // wait a moment before the next try
          synchronized (lock)
          {
            try
            {
              lock.wait(2000L);
            }
            catch (InterruptedException ignored)
            {
            }
          }
        }
        else if (this.manager.failTimeMap.containsKey(task.url))
        {
          this.manager.failTimeMap.remove(task.url);
        }
        // A failed try below the retry limit falls through to the next pass with the same offset.
        if (success || (retry >= task.retryTimes) || task.cancelled.get())
          break;
      }
    }
    catch (Throwable e)
    {
      if (info.usingIp)
      {
        FMTSrvAddrProvider provider = FMTSrvAddrProvider.getInstance();
        if (provider != null)
          provider.markIpFailed(5, info.url);
      }
      boolean networkError = (e instanceof ConnectTimeoutException) || (e instanceof SocketTimeoutException) || (e instanceof SocketException);
      // a connection that never came up decides whether the proxy is bypassed next time
      if (!connected && networkError)
      {
        if (useProxy)
          this.manager.config.forceDirect = true;
        else
          this.manager.config.forceDirect = false;
      }
      // Same route alternation as in the retry loop, applied to any thrown failure.
      if (info.usingIp)
        this.manager.config.forceIp = false;
      else
        this.manager.config.forceIp = true;
      if (QLog.isColorLevel())
        QLog.w(DownloadManager.TAG, 2, "doTask | download fail url=" + task.url, e);
      if (listener != null)
      {
        task.status.set(-1);
        listener.onDone(task);
      }
    }
    finally
    {
      try
      {
        if (raf != null)
          raf.close();
        if (entity != null)
          entity.consumeContent();
        if (in != null)
          in.close();
      }
      catch (IOException ignored)
      {
      }
      // A finished file has its resume entry deleted; a partial one saves offset, size and time
      // for the next run. A reset to pos 0 saves nothing, and any older entry stays as it was.
      if ((pos != 0L) && (fileSize != 0L))
      {
        if (pos == fileSize)
        {
          DownloaderFactory.deleteLocalConf(task.file.getName());
        }
        else
        {
          DownloaderFactory.saveLocalConf(task.file.getName(), pos, fileSize, lastModify);
        }
      }
      // Only bytes actually read in this run are reported, not the resumed offset.
      if ((this.manager.app != null) && (listener != null) && (bytesRead > 0L))
        listener.reportNetFlow(this.manager.app, bytesRead);
      DownloadManager.finishTask(this.manager, task);
    }
  }
}
