/*
 * Keeps one TCP connection to a device and drives it from a background thread. connect closes any
 * connected socket and starts a ConnectionThread that opens a new one. Once connected, the thread
 * tells the listener, then loops: it flushes queued writes and, when setReadTimeout has requested
 * it, does one blocking read whose bytes go to onReceive, otherwise it sleeps briefly. The socket
 * field is guarded by socketLock, the thread reference by threadLock and the queued bytes by the
 * write buffer's own monitor. When the loop ends, stop closes the socket and reports
 * onDisconnected, but only if the ending thread is still the current one.
 */
package com.mimero.imaging;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class DeviceSocket
{
   public int state;

   protected String host;
   protected int port;
   protected int timeout;
   protected Object socketLock = new Object();
   protected Socket socket;
   protected ScanConnection listener;
   protected ConnectionThread connectionThread;
   protected Object threadLock = new Object();

   protected InputStream input;
   protected OutputStream output;

   public
   DeviceSocket (ScanConnection listener)
   {
      this.listener = listener;
      state = 0;
      socket = null;
   }

   public synchronized
   boolean start ()
   {
      // Only reports whether an open, connected socket exists; it starts nothing.
      if (null == socket || socket.isClosed() || !socket.isConnected())
      {
         return false;
      }
      return true;
   }

   public synchronized void
   connect (String host, int port, int timeout)
   {
      synchronized (socketLock)
      {
         // Close any existing connection.
         if (null != socket && socket.isConnected())
         {
            try
            {
               socket.close();
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
            socket = null;
         }
      }

      // Fields are written before Thread.start, so the new thread sees this host, port and
      // timeout.
      synchronized (threadLock)
      {
         this.host = host;
         this.port = port;
         this.timeout = timeout;
   
         connectionThread = new ConnectionThread();
         connectionThread.setPriority(Thread.MAX_PRIORITY);
         connectionThread.start();
      }
   }

   public void
   queueBytes (byte[] bytes, int length)
   {
      synchronized (threadLock)
      {
         // Before connect there is no thread, so the bytes are dropped; bytes queued while the
         // thread is still connecting are sent once its loop starts.
         if (null != connectionThread)
         {
            connectionThread.queueWrite(bytes, length);
         }
      }
   }

   public void
   setReadTimeout (int timeoutMs)
   {
      synchronized (threadLock)
      {
         if (null != connectionThread)
         {
            // Each call arms one read, which the thread repeats after every timeout; once a read
            // returns, nothing more is read until the next call.
            connectionThread.applyTimeout(timeoutMs);
         }
      }
   }

   public void
   stop ()
   {
      synchronized (this)
      {
         if (null != socket)
         {
            try
            {
               socket.close();
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
            socket = null;
         }

         synchronized (threadLock)
         {
            if (null != connectionThread && connectionThread.isAlive())
            {
               // Interrupting ends the thread's 5 ms sleep or its next liveness check; a blocked
               // read ends because the socket was closed above.
               connectionThread.interrupt();
               connectionThread = null;          
            }
         }
      }
      // Called on every stop, even when nothing was open.
      listener.onDisconnected(this);
   }

   public class ConnectionThread extends Thread
   {
      protected byte[] writeBuffer, readBuffer;
      protected int writeLength;
      protected volatile boolean dataPending = false;
      /**
       * -1 marks no timeout applied yet, so the first applyTimeout always sets the socket option.
       */
      protected volatile int timeoutMs = -1;
      protected volatile int idleCount = 0;

      public
      ConnectionThread ()
      {
         writeBuffer = new byte[8 * 1024];
         writeLength = 0;
      }

      public void
      applyTimeout (int timeoutMs)
      {
         synchronized (socketLock)
         {
            if (null != socket)
            {
               if (this.timeoutMs != timeoutMs)
               {
                  this.timeoutMs = timeoutMs;
                  
                  try
                  {
                     socket.setSoTimeout(timeoutMs);
                  }
                  catch (Exception ex)
                  {
                     ex.printStackTrace();
                  }
               }
               // dataPending is set only while a socket exists.
               dataPending = true;
            }
         }
      }

      public synchronized void
      queueWrite (byte[] bytes, int length)
      {
         synchronized (writeBuffer)
         {
            // The test is strictly less than: with 8000 bytes queued, a 192-byte array (8192 in
            // total) is dropped whole, not split.
            if (bytes.length + writeLength < writeBuffer.length)
            {
               System.arraycopy(bytes, 0, writeBuffer, writeLength, bytes.length);
               writeLength += bytes.length;
            }
         }
      }

      @Override
      public void
      run ()
      {
         boolean connected = false;
         // This attempt's own streams, so a thread that a newer connect replaced never reads or
         // writes the new connection.
         InputStream input = null;
         OutputStream output = null;

         synchronized (socketLock)
         {
            // One read buffer per run; onReceive gets this same array each time, so its contents
            // are overwritten by the next read.
            readBuffer = new byte[14000];
            socket = new Socket();
            InetSocketAddress addr = new InetSocketAddress(host, port);
            try
            {
               // Holding socketLock here makes connect's close and applyTimeout wait up to timeout
               // ms while the connect is pending.
               socket.connect(addr, timeout);
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
               try
               {
                  socket.close();
               } catch (Exception ex1)
               {
                  ex1.printStackTrace();
               }
               socket = null;
            }
            if (null != socket && socket.isConnected())
            {
               connected = true;
   
               // Get the input/output streams once we are connected.
               try
               {
                  input = socket.getInputStream();
                  output = socket.getOutputStream();
               }
               catch (Exception ex)
               {
                  ex.printStackTrace();
               }
            }
         }
         if (connected)
         {
            listener.onConnected(DeviceSocket.this);
            Log.d("SOCKET", "PORT: "+port +"  CONNECTED -> -> -> ->");
            byte[] write = null;
            boolean live;
            synchronized (socketLock)
            {
               live = !isInterrupted() && null != socket && socket.isConnected();
            }
            while (live)
            {
               if (null == write)
               {
                  synchronized (writeBuffer)
                  {
                     if (null != output && writeLength > 0)
                     {
                        // The queue is copied out and emptied under its lock, so queueWrite is not
                        // blocked while the copy is written.
                        write = new byte[writeLength];
                        System.arraycopy(writeBuffer, 0, write, 0, writeLength);
                        writeLength = 0;
                     }
                  }
               }

               try
               {
                  if (null != write && null != output)
                  {
                     output.write(write);
                     // Cleared only after a successful write; after a write timeout the same bytes
                     // are retried on the next pass.
                     write = null;
                  }
               }
               catch (SocketTimeoutException ex)
               {
                  ex.printStackTrace();
                  Log.d("SOCKET", ": "+port +"  WRITE TIMEOUT ");
               }
               catch (IOException ex)
               {
                  ex.printStackTrace();
                  break;
               }
            
               if (dataPending)
               {
                  dataPending = false;
                  try
                  {
                     if (null != input)
                     {
                        int length = input.read(readBuffer);
                        // End of stream: the device closed the connection.
                        if (length < 0)
                           break;
                        if (length > 0)
                           listener.onReceive(DeviceSocket.this, readBuffer, length);
                        // Zero-length reads reset the idle count without being reported.
                        idleCount = 0;
                     }
                  }
                  catch (SocketTimeoutException ex)
                  {
                     ex.printStackTrace();
                     // A timed-out read is re-armed and its timeout added to idleCount; with a 500
                     // ms timeout, eight timeouts in a row reach 4000 and end the loop.
                     dataPending = true;
                     idleCount += timeoutMs;
                     if (idleCount >= 4000)
                        break;
                  }
                  catch (Exception ex)
                  {
                     ex.printStackTrace();
                     break;
                  }
               }
               else
               {
                  try
                  {
                     // Sleeping when no read is armed keeps the loop from spinning.
                     Thread.sleep(5);
                  }
                  catch (InterruptedException ex)
                  {
                     ex.printStackTrace();
                     break;
                  }
                  catch (Exception ex) {
                     ex.printStackTrace();
                  }
               }
               synchronized (socketLock)
               {
                  // Rechecked each pass, so stop, which closes the socket and interrupts, ends the
                  // loop.
                  live = !isInterrupted() && null != socket && socket.isConnected();
               }
            }
            // Any exit from the loop, including an error, closes the socket and notifies the
            // listener, unless a newer connect has replaced this thread and its socket.
            boolean current;
            synchronized (threadLock)
            {
               // A thread replaced by a newer connect must not close the new socket or clear the
               // new thread reference.
               current = this == connectionThread;
            }
            if (current)
               DeviceSocket.this.stop();
            Log.d("SOCKET", "PORT: "+port +"  DISCONNECT.......");
         }
         else
         {
           Log.d("SOCKET", "PORT: "+port+"  CONNECTION FAILED - - - - ");
         }

      }
   }
}
