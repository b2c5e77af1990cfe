/*
 * Undoes, or reapplies, a single-byte XOR over the first 8192 bytes of a lesson video, rewriting
 * the file in place. DecryptVideo looks up the currently playing lesson through LessonManager and
 * only transforms the file when the lesson's status is 1, then records status 2 so a later call
 * leaves the file alone. RestoreVideo applies the same XOR with no status check. Because XOR with
 * a fixed byte is its own inverse, two passes return the original bytes. copyEncFile appends
 * everything past a fixed offset of one file to another.
 */
package com.Jalvilio.video;

import android.content.Context;

import com.Jalvilio.bean.EastStudy;
import com.Jalvilio.bean.Lesson;
import com.Jalvilio.manager.LessonManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MyVideoDec {
	private final String videoFileName = "qpad.mp4";
	private final String encFileName = "mynec.dat";
	public LessonManager lessonManager;
	private DesSecurity dec;
	
	public MyVideoDec(Context context) throws Exception {
		lessonManager = new LessonManager(context);
	}
	
	private boolean fileIsExists(String OrigFile){
        try{           
            File f=new File(OrigFile);
            if(f.exists()){
                return true;
            }
        }catch (Exception e) {
        }
        return false;
    }
    // XORs the first 8192 bytes of the file in place with 0x05
    public String RestoreVideo(final String OrigFile){
    	// Returns the same path when the file exists, or an empty string when it does not; the
    	// file itself is rewritten rather than copied.
    	String strV = OrigFile;
		if(fileIsExists(OrigFile) == false){
			strV ="";
		}
		else{
			try {
				RandomAccessFile fis = new RandomAccessFile(OrigFile, "rw");
				
				byte[] readBuffer = new byte[8192];
				try {
					fis.read(readBuffer);
					for (int j = 0; j < readBuffer.length; j++) {
						// Example: 0x41 ^ 0x05 = 0x44, and a second pass gives 0x41 again, which
						// is why one method can both hide and restore the header.
						readBuffer[j] ^= 0x05;
					}
					// Seek back to the start so the transformed buffer overwrites the bytes just
					// read instead of the next 8192.
					fis.seek(0);
					fis.write(readBuffer);
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
	    }
    	return strV;
    }
		
	public String DecryptVideo(final String OrigFile) throws Exception
    {
        String strV = OrigFile;
		Lesson ln = lessonManager.get(EastStudy.PLAYING_LESSON_ID);
		// Status 1 gates the transform; a lesson at any other status gets its path back with the
		// file untouched, since a second XOR would undo the first.
		if(ln.getEncstat() == 1){
			if(fileIsExists(OrigFile) == false)
				strV ="";
			else{
				try {
					RandomAccessFile fis = new RandomAccessFile(OrigFile, "rw");
					
					byte[] readBuffer = new byte[8192];
					try {
						fis.read(readBuffer);
						for (int j = 0; j < readBuffer.length; j++) {
							readBuffer[j] ^= 0x05;
						}
						fis.seek(0);
						fis.write(readBuffer);
						fis.close();
						// Status moves to 2 only after the write and close succeed; an IOException
						// leaves it at 1.
						ln.setEncstat(2);
						lessonManager.updateEenStatus(ln);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				
	        }
        }
		
        return strV;
    }
	
	private void copyEncFile(String srcfilePath, String targetPath)
			throws IOException {
		File file = new File(targetPath);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdirs();
		RandomAccessFile inRandomAccessFile = new RandomAccessFile(srcfilePath,
				"r");
		FileChannel inFileChannel = inRandomAccessFile.getChannel();
		// Maps the source from offset 0x490 to its end, so a 10000-byte file contributes 8832
		// bytes; a file shorter than the offset gives a negative size and map throws.
		MappedByteBuffer inMappedByteBuffer = inFileChannel.map(
				FileChannel.MapMode.READ_ONLY, 0x490,
				inFileChannel.size() - 0x490);// 1168
		// An established mapping stays valid after its channel is closed, so the buffer can still
		// be written below.
		inRandomAccessFile.close();
		inFileChannel.close();

		FileOutputStream fos;
		try {
			// Append mode keeps the target's existing content and writes the mapped bytes after
			// it.
			fos = new FileOutputStream(targetPath, true);
			FileChannel outFileChannel = fos.getChannel();
			outFileChannel.write(inMappedByteBuffer);
			outFileChannel.force(true);
			outFileChannel.close();
			fos.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
