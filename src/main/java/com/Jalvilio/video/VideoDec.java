/*
 * Produces a playable copy of a video whose first 8192 bytes are DES-encrypted and whose remainder
 * is plain. The constructor prepares one DES/CBC/PKCS5Padding cipher in decrypt mode. DecryptVideo
 * copies the encrypted header to a scratch file, streams that file through the cipher into the
 * output video, and then appends the rest of the source unchanged. The scratch and output files
 * have fixed names in the external storage root and are overwritten on each call. copyEncFile
 * appends a source's bytes past a fixed offset to a target.
 */
package com.Jalvilio.video;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VideoDec {
	private final String videoFileName = "qpad.mp4";
	private final String encFileName = "mynec.dat";
	private Cipher dec;
	public VideoDec(Context context) {
		byte[] desKey = null;
		try {
			desKey = "YOUR_DES_KEY_123".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		byte[] desIv = null;
		try {
			desIv = "fedcba9876543210".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// DES takes an 8-byte key and an 8-byte IV: the first 8 bytes of each string.
		SecretKeySpec key = new SecretKeySpec(desKey, 0, 8, "DES");
		IvParameterSpec iv = new IvParameterSpec(desIv, 0, 8);
		

		try {
			dec = Cipher.getInstance("DES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		try {
			dec.init(Cipher.DECRYPT_MODE, key, iv);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
	}

	private boolean fileIsExists(String OrigFile) {
		try {
			File f = new File(OrigFile);
			if (f.exists()) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	// Decrypts the 8192-byte encrypted header and appends the rest of the file unchanged
	public String DecryptVideo(final String OrigFile) {
		// The result is the output path, not the input: an empty string if the source is missing,
		// otherwise the path of the decrypted copy.
		String strV = OrigFile;
		if (fileIsExists(OrigFile) == false) {
			strV = "";
		} else {
			strV = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + videoFileName;
			String strEnc = Environment.getExternalStorageDirectory().getPath()
					+ File.separator + encFileName;
			FileOutputStream fos = null;
			try {
				// Without append mode, output left by a previous call is truncated.
				fos = new FileOutputStream(strV);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}

			FileOutputStream osEnc = null;
			File encFile = new File(strEnc);
			try {
				osEnc = new FileOutputStream(encFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(OrigFile);
				byte[] readBuffer = new byte[8192];
				try {
					// Reading the header through fis leaves that stream at byte 8192, which is
					// where the plain remainder is copied from below; reusing the same stream is
					// what skips the header.
					fis.read(readBuffer);
					// The header is staged in its own file so CipherInputStream sees only the
					// encrypted bytes, apart from the unencrypted remainder.
					osEnc.write(readBuffer);
					osEnc.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			FileInputStream inEnc = null;
			try {
				inEnc = new FileInputStream(encFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// If the output file could not be opened, nothing is written, yet the output path is
			// still returned.
			if (fos != null) {
				int n;
				// CipherInputStream calls doFinal at end of stream, which returns the shared
				// cipher to its initialized state so the next DecryptVideo call can reuse it.
				CipherInputStream cins = new CipherInputStream(inEnc,
						dec);
				byte[] tempbuffer = new byte[1024 * 1024];
				try {
					// With PKCS5 padding, 8192 bytes of ciphertext (a multiple of the 8-byte DES
					// block) decrypt to 8184 to 8191 bytes, so the output header is slightly
					// shorter than the stored one and the plain data follows directly after it.
					while ((n = cins.read(tempbuffer)) != -1) {
						fos.write(tempbuffer, 0, n);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				try {
					int cnt = 0;
					byte[] buffer = new byte[5 * 1024 * 1024];

					// The remainder is streamed in 5 MiB chunks; cnt only counts the chunks.
					while ((n = fis.read(buffer)) != -1) {
						fos.write(buffer, 0, n);
						cnt++;
					}
					fos.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				

				
				try {
					fos.close();
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					cins.close();
				} catch (IOException e1) {
					e1.printStackTrace();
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
		// Maps from offset 0x490 to the end, so a 10000-byte source appends 8832 bytes to the
		// target.
		MappedByteBuffer inMappedByteBuffer = inFileChannel.map(
				FileChannel.MapMode.READ_ONLY, 0x490,
				inFileChannel.size() - 0x490);// 1168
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
