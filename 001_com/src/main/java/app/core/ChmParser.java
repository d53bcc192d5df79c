/*
 * Opens a CHM package and serves its entries as byte arrays, output streams or files under a
 * per-package cache directory. init must run first, then open reads the header, the directory
 * listing chunks and the LZX reset table and control data, sorting entries into htmlEntries,
 * fileEntries and four storage entries. Uncompressed entries (level 0) are read directly at
 * header.dataOffset plus their offset. Compressed entries are decoded block by block through
 * blockCache, which remembers the last decoded block so that sequential reads can continue from it
 * without decoding again from a reset point. Every extraction that builds its target from an entry
 * path checks with isInCacheDir that the target stays inside cacheDir.
 */
package app.core;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.tools.LOG;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

public final class ChmParser
{
	public static final String PATH_SPAN_INFO = "::DataSpace/Storage/MSCompressed/SpanInfo";
	public static final String PATH_RESET_TABLE = "::DataSpace/Storage/MSCompressed/Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable";
	public static final String PATH_CONTENT = "::DataSpace/Storage/MSCompressed/Content";
	public static final String PATH_CONTROL_DATA = "::DataSpace/Storage/MSCompressed/ControlData";
	/**
	 * Toggled by writeWithQuotes on every '"' byte. writeHtmlEntry sets it to true first, so it is
	 * true outside double-quoted text and false inside it.
	 */
	public boolean inQuote;
	public boolean opened;
	/**
	 * Set by stop and cleared by init; the loops in open, getFileList and listChildren check it
	 * and end early.
	 */
	public boolean stopped;
	public String chmPath;
	public String cacheDir;
	public String rootDir;
	public RandomAccessFile file;
	public ChmHeader header;
	public ItspHeader directory;
	/**
	 * Holds the entries that open found that are neither html nor one of the four storage paths;
	 * this includes directories.
	 */
	public ArrayList<ChmEntry> fileEntries;
	/**
	 * Holds the entries whose isHtml is true, filled by open in directory order.
	 */
	public ArrayList<ChmEntry> htmlEntries;
	public ChmEntry spanInfoEntry;
	public ChmEntry contentEntry;
	public ChmEntry resetTableEntry;
	public ChmEntry controlDataEntry;
	public LzxControlData lzxControl;
	public ResetTableHeader blockTable;
	/**
	 * Holds the decoder state and the most recently decoded block; getBlockNo is compared with the
	 * requested start block to decide whether decoding can resume without a reset.
	 */
	public LzxDecoder blockCache;
	public ChmEntry hhcEntry;
	public String indexHtml;
	/**
	 * Reused across blocks: decompressBlock only replaces it when a block is larger than the
	 * current array.
	 */
	public byte[] decodeBuffer;
	
	private String readTitle() throws IOException
	{
		ChmEntry entry;
		byte[] buf;
		int len;
		int offs = 0;
		int code;
		int totalLen;
		
		// Reads the /#SYSTEM entry as uncompressed data, then walks its records, each a
		// little-endian short code, a short length and that many payload bytes. open stores the
		// result in indexHtml.
		totalLen = fileEntries.size();
    	for(int i = 0; i < totalLen; i++)
    	{    		
    		entry = fileEntries.get(i);
    		if(entry.path.equals("/#SYSTEM"))
    		{
    			file.seek(header.dataOffset + entry.offset);
    			buf = new byte[entry.size];
    			file.read(buf);
    			offs = 0;
    			for(int remain = entry.size; remain > 0;)
    			{
    				code = ByteUtil.readShortLE(buf, offs);
    				offs += 2;
    				len = ByteUtil.readShortLE(buf, offs);
    				offs += 2;
    				// Only code 2 with a length of 1 to 1023 is accepted. For example, a record
    				// code=2, len=10 at offset 0 decodes bytes 4 to 13 with the package charset.
    				if(code == 2 && len < 1024 && len > 0)
					{
						String intro = new String(buf, offs, len, getCharset());
						return intro.trim();
					}
    				remain -= 4 + len;
    				offs += len;
    			}
    		}
    	}
    	return null;
	}
	
	/**
	 * Extract all files the method writes to the cache.
	 */
	public boolean extractFiles() throws IOException
	{
		BufferedOutputStream os;
		FileOutputStream fos;
		
		// Parent directories are not created here; open(true) creates the directory entries under
		// cacheDir beforehand.
		for(int i = 0; i < fileEntries.size(); i++)
		{
			ChmEntry entry = fileEntries.get(i);
			if(entry.isFile())
			{				
				String cachePath = toCachePath(entry.path);
				// Entries whose path would resolve outside cacheDir, for example through "..", are
				// skipped rather than written.
				if(!isInCacheDir(cachePath))
				{
					continue;
				}
				fos = new FileOutputStream(cachePath);
				os = new BufferedOutputStream(fos);
				writeEntryData(os, entry);
				// writeEntryData flushes os before it returns true, so closing only the underlying
				// stream loses no buffered bytes in that case.
				fos.close();
			}
		}
		return true;
	}
	
	/**
	 * Return the specified file from chm package.
	 */
	public ChmEntry findEntry(String path)
	{
		ChmEntry entry = null;
		
		// Searches fileEntries before htmlEntries and returns the first file entry for which
		// nameMatches is true, so a name present in both lists resolves to the non-html entry.
		for(int i = 0; i < fileEntries.size(); i++)
		{
			entry  = fileEntries.get(i);
			if(entry.isFile() && entry.nameMatches(path))
			{
				return entry;
			}
		}
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			entry  = htmlEntries.get(i);			
			if(entry.isFile() && entry.nameMatches(path))
			{
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Get bytes of the object file
	 */
	public byte[][] getFileBytes(String path)
	{
		ChmEntry obj;
		
		// Unlike findEntry, this matches the full path exactly; directories with a matching path
		// are passed over.
		for(int i = 0; i < fileEntries.size(); i++)
		{
			obj = fileEntries.get(i);
			if(path.equals(obj.path))
			{
				if(obj.isFile())
				{
					return readEntryBytes(obj);
				}
			}
		}
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			obj = htmlEntries.get(i);
			if(path.equals(obj.path))
			{
				if(obj.isFile())
				{
					return readEntryBytes(obj);
				}
			}
		}
		
		// Reached only when neither list has a file entry with exactly this path.
		ErrorInfo.getInstance().report(1, "Chm", "getFile", "Not found file path:"+path);		
		return null;
	}
	
	/**
	 * Extract all html entries to the cache.
	 */
	public boolean extractDirEntries() throws IOException
	{
		ChmEntry entry;
		FileOutputStream fos;
		BufferedOutputStream os;
		
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			entry = htmlEntries.get(i);
			if(entry.isFile())
			{
				String cachePath = toCachePath(entry.path);
				if(!isInCacheDir(cachePath))
				{
					continue;
				}
				fos = new FileOutputStream(cachePath);
				os = new BufferedOutputStream(fos);
				writeEntryData(os, entry);
				fos.close();
			}
		}
		return true;
	}
	
	/**
	 * Return object file info.
	 */
	public byte[][] getEntryBytes(ChmEntry entry)
	{
		return readEntryBytes(entry);
	}
	
	/**
	 * Return if the given path resolves to a location inside the cache dir.
	 */
	private boolean isInCacheDir(String target) throws IOException
	{
		// Canonical paths resolve "..", "." and symbolic links, so the comparison uses the real
		// locations on disk.
		String base = new File(cacheDir).getCanonicalPath();
		String dest = new File(target).getCanonicalPath();
		// The trailing separator stops a sibling from matching: with base "/c/abc", "/c/abcd/x"
		// fails while "/c/abc/x" passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return dest.equals(base) || dest.startsWith(prefix);
	}
	
	/**
	 * Convert chm file path to cache file path.
	 */
	public String toCachePath(String path)
	{
		// Ensures exactly one '/' is added when the entry path lacks one: "a/b.htm" and "/a/b.htm"
		// both become cacheDir + "/a/b.htm".
		if(path != null && path.length() > 0 && path.charAt(0) != '/')
		{
			return cacheDir + '/' + path;
		}
		else
		{
			return cacheDir + path;
		}
	}
	
	/**
	 * List the html entries of the chm package.
	 */
	public int getFileList(ArrayList<ChapterItem> fileList)
	{
		ChmEntry entry;
		String fileName;
		
		fileList.clear();
		// Entries with no path or an empty file name are skipped, and every item is added as a
		// non-directory.
		for(int i = 0; i < htmlEntries.size() && !stopped; i++)
		{
			entry = htmlEntries.get(i);
			if(entry == null || entry.path == null)
			{
				continue;
			}
			entry.path.lastIndexOf('/');
			fileName = entry.getFileName();
			if(fileName == null || fileName.length() <= 0)
			{
				continue;
			}
			fileList.add(new FileBrowserItem(fileName, entry.path, false));
		}
		return fileList.size();
	}
	
	/**
	 * Given a dir path, list files contained at the dir.
	 */
	public int listChildren(ArrayList<ChapterItem> children, String dir)
	{
		int dirLen;
		int firstidx, lastidx;
		ChmEntry obj;
		String name;
		String tmpPath;
		
		children.clear();
		if(dir == null)
		{
			return 0;
		}
		
		dirLen = dir.length();
		// Normalises dir to end with '/': "a" becomes "a/" and dirLen grows by one so the
		// substring below cuts right after it.
		if(dirLen > 0 && dir.charAt(dirLen-1) != '/')
		{
			dir = dir + "/";
			dirLen++;
		}
		// The parent item is added for every dir except "/", which includes the empty string,
		// because this test runs before a leading slash is added.
		if(!dir.equals("/"))
		{
			children.add(FileBrowserItem.PARENT);
		}
		
		// After this step a non-empty dir has the form "/x/". For example, "a" ends as "/a/" with
		// dirLen 3.
		if(dir.length() > 0 && dir.charAt(0) != '/')
		{
			dir = "/" + dir;
			dirLen++;
		}
		for(int i = 0; i < fileEntries.size() && !stopped; i++)
		{
			obj = fileEntries.get(i);
			if(obj == null || obj.path == null)
			{
				continue;
			}
			
			// Accepts dir only at the start of the path, or at index 1 after a leading '/';
			// matches deeper in the path are rejected.
			firstidx = obj.path.indexOf(dir);
			if( firstidx < 0 || firstidx > 1)
			{
				continue;
			}
			if( firstidx == 1 && obj.path.charAt(0) != '/')
			{
				continue;
			}
			// tmpPath is the part after dir: for "/a/" and "/a/b.htm" it is "b.htm", and for
			// "/a/c/" it is "c/".
			tmpPath = obj.path.substring(firstidx + dirLen);
			tmpPath.trim();
			if(tmpPath.length() < 1)
			{
				continue;
			}
				
			// Special non-directory entries are left out of the listing.
			if(obj.isDir() || !obj.isSpecial())
			{
				firstidx = tmpPath.indexOf('/');
				lastidx = tmpPath.lastIndexOf('/');
				// Keeps only direct children: tmpPath must have no '/' or only a trailing one.
				// "c/" gives the name "c", while "c/d.htm" has its only slash mid-string and is
				// skipped.
				if( firstidx == lastidx && (lastidx == -1 || lastidx == tmpPath.length()-1))
				{
					name = tmpPath;
					if( -1 != lastidx )
					{
						if(lastidx < tmpPath.length()-1){
							name = tmpPath.substring(lastidx);
						}
						else{
							name = tmpPath.substring(0, lastidx);
						}
					}

					if(name.length() > 0){				 
						children.add(new FileBrowserItem(name, obj.path, obj.isDir()));
					}
				}				
			}
		}
		
		// Html entries under dir are added at any depth, named by getFileName, with no check for a
		// direct child.
		for(int i = 0; i < htmlEntries.size() && !stopped; i++)
		{
			obj = htmlEntries.get(i);
			if(obj == null || obj.path == null)
			{
				continue;
			}
			
			firstidx = obj.path.indexOf(dir);
			if( firstidx < 0 || firstidx > 1)
			{
				continue;
			}
			if( firstidx == 1 && obj.path.charAt(0) != '/')
			{
				continue;
			}
			if(!obj.isHtml())
			{
				continue;
			}								
			
			children.add(new FileBrowserItem(obj.getFileName(), obj.path, false));			
		}
		
		return children.size();
	}
	
	public String getCharset()
	{
		return header.charset;
	}
	
	public String getChmCacheDir()
	{
		return cacheDir;
	}
		
	public int getChmCacheDirLen() {
		return cacheDir.length();
	}
	
	/**
	 * Return the chm file path.
	 */
	public String getChmFile()
	{
		return chmPath;
	}
	
	/**
	 * Return the object that has hhc file info.
	 */
	public ChmEntry getHHCEntry()
	{
		return hhcEntry;
	}
	
	/**
	 * Return the hhc file in cache.
	 */
	public String getHHCFilePath()
	{
		return cacheDir + '/' + hhcEntry.path;
	}
	
	/**
	 * Return the index html path, or the first html entry if none is set.
	 */
	public String getIndexHtml()
	{
		// A title-derived indexHtml set by open wins. Otherwise the first html entry whose trimmed
		// path is neither empty nor "/" is returned, trimmed.
		if(indexHtml != null)
		{
			return indexHtml;
		}
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			ChmEntry entry = htmlEntries.get(i);
			String name = entry.path;
			if(name != null && name.length() > 0)
			{
				name = name.trim();
				if(name.length() > 0 && !name.equals("/"))
				{
					return name;
				}
			}
		}
		return null;
	}
	
	public String getMD5Dir()
	{
		if(chmPath != null)
		{
			try
			{
				MessageDigest md  = MessageDigest.getInstance("MD5");
				
				// Hashes the path bytes in the platform default charset. Each digest byte is
				// formatted with "%x" and no padding, so 0x05 gives "5" and 0xAB gives "ab", and
				// the name can be shorter than 32 characters.
				md.update(chmPath.getBytes());
				byte[] encryContext = md.digest();
				StringBuilder builder = new StringBuilder(encryContext.length * 2);
		        for(int i=0;i<encryContext.length;i++)
		        {
		        	builder.append(String.format("%x", encryContext[i]));
		        }
		        return builder.toString();
			}
			catch(NoSuchAlgorithmException nsae)
			{
				
			}
		}
		// With no path or no MD5 provider the result is empty, so cacheDir becomes rootDir itself.
		return new String("");
	}
	
	/**
	 * Read object file info
	 */
	public byte[][] readEntryBytes(ChmEntry obj)
	{
		byte[][] rawData = new byte[1][];
		int startOffs, endOffs;
		int startBlock, endBlock;
		int startBlockOffs, endBlockOffs;
		int sliceCount;
		int newOffs, sliceIndex;
		int resetBlock;
		
		// Level 0 entries are stored uncompressed and come back as a single slice.
		if(obj.level == 0)
		{
			rawData[0] = new byte[obj.size];
			try
			{
				file.seek(header.dataOffset + obj.offset);
	    		file.read(rawData[0], 0, obj.size);
	    		LOG.i(Arrays.deepToString(rawData));
	    		return rawData;
			}
			catch(IOException ioe)
			{
				ErrorInfo.getInstance().report(1, "Chm", "getObject", ioe.getLocalizedMessage());
				return null;
			}
		}
		
		/** 
		 * Compressed file.
		 */
		startOffs = obj.offset;
		endOffs = startOffs + obj.size;
		
		// Offsets are positions in the uncompressed content stream, split into windowSize-byte
		// blocks. With windowSize 32768, offset 40000 and size 30000, the start is block 1 at
		// 7232, the end is block 2 at 4464, and there are 2 slices.
		startBlock = (int)(startOffs / blockTable.windowSize);
		endBlock =  (int)(endOffs / blockTable.windowSize);
		startBlockOffs = (int)(startOffs % blockTable.windowSize);
		endBlockOffs = (int)(endOffs % blockTable.windowSize);
		// Rounds down to the last reset point: with resetInterval 2 and startBlock 5, resetBlock
		// is 4. Decoding can only start there because later blocks depend on earlier ones.
		resetBlock = startBlock - (startBlock % lzxControl.resetInterval);
		sliceCount = endBlock - startBlock + 1;
		rawData = new byte[sliceCount][];
		sliceIndex = 0;
		newOffs = 0;
		
		// The start block is already decoded in blockCache, so the first slice is copied without
		// decoding, and the loop below starts at the next block.
		if(startBlock == blockCache.getBlockNo())
		{
			/** 
			 * Prepared.
			 */
			newOffs = endBlockOffs - startBlockOffs;
			if(startBlock != endBlock)
			{
				newOffs = (int)(blockTable.windowSize - startBlockOffs);
			}
			rawData[0] = new byte[newOffs];
			System.arraycopy(blockCache.content, startBlockOffs, rawData[0], 0, newOffs);
			sliceIndex++;
		}
		else
		{
			// When the cache holds startBlock - 1, decoding simply continues. Otherwise the
			// decoder is reset and blocks resetBlock to startBlock - 1 are decoded to rebuild its
			// state.
			if(startBlock != blockCache.getBlockNo() + 1)
    		{
				blockCache.resetBlock(resetBlock);
				for(int i = resetBlock; i < startBlock; i++)
				{
					decompressBlock(i);
					if(!blockCache.decode(i, decodeBuffer, (int) blockTable.windowSize))
					{
						return null;
					}
				}
    		}
		}
    	
    	// Each block is reset at multiples of resetInterval, read by decompressBlock and decoded.
    	// The first slice runs from startBlockOffs, the last slice ends at endBlockOffs, and if
    	// endBlockOffs is 0 that last slice is empty.
    	for(int k = startBlock + sliceIndex; k <= endBlock; k++, sliceIndex++)
    	{
    		if(k%lzxControl.resetInterval == 0)
    		{
    			blockCache.resetBlock(k);
    		}
    		decompressBlock(k);
    		if(!blockCache.decode(k, decodeBuffer, (int) blockTable.windowSize))
			{
    			return null;
			}
    		
			if(k == startBlock)
			{
				/** 
				 * Prepared.
				 */
				newOffs = endBlockOffs - startBlockOffs;
				if(startBlock != endBlock)
				{
					newOffs = (int)(blockTable.windowSize - startBlockOffs);
				}
				rawData[sliceIndex] = new byte[newOffs];
				System.arraycopy(blockCache.content, startBlockOffs, rawData[sliceIndex], 0, newOffs);
			}
			else if(k == endBlock)
			{
				rawData[sliceIndex] = new byte[endBlockOffs];
				System.arraycopy(blockCache.content, 0, rawData[sliceIndex], 0, endBlockOffs);	    					
			}
			else
			{
				// Middle slices hold blockCache.content itself rather than a copy.
				rawData[sliceIndex] = blockCache.content;	    				
			}
    	}
    	return rawData;
	}
	
	/**
	 * Read the compressed data of the given block into the decode buffer.
	 */
	public void decompressBlock(int blockNo)
	{
		long blockSize;
		long fileOffs;
		
		// A block's compressed size is the gap to the next reset table entry. The last entry
		// instead runs to the end of the content entry.
		if(blockNo < blockTable.resetTable.length - 1)
		{
			blockSize = blockTable.resetTable[blockNo + 1] - blockTable.resetTable[blockNo];
		}
		else
		{
			blockSize = contentEntry.size - blockTable.resetTable[blockNo];
		}
		// The buffer only grows, so it can be longer than the current block.
		if(decodeBuffer == null || decodeBuffer.length < blockSize)
		{
			decodeBuffer = new byte[(int)blockSize];
		}
		try
		{
			file.seek(header.dataOffset + contentEntry.offset + blockTable.resetTable[blockNo]);
			fileOffs = file.read(decodeBuffer, 0, (int)blockSize);
			// After a short read, the rest of the buffer is zero-filled so stale bytes from an
			// earlier block are not decoded.
			if(fileOffs > 0 && fileOffs < decodeBuffer.length)
			{
				Arrays.fill(decodeBuffer, (int)fileOffs, decodeBuffer.length, (byte)0);
			}
		}
		catch(IOException ioe)
		{
			// Ignored; the block is decoded from what the buffer holds.
		}		
	}
	
	/**
	 * Return if hhc exists.
	 */
	public boolean hasHHC()
	{
		if(hhcEntry != null)
			return true;
		return false;
	}
	
	/**
	 * Extract the hhc file with the specified path. If path is null then the method 
	 * will extract hhc as the HhcEntry name.
	 */
	public boolean extractHhcFile(String path) throws IOException
	{
		// Without an hhc entry nothing is written. An explicit path is used as given, while a null
		// path is derived from the entry and must stay inside cacheDir.
		if(hhcEntry == null)
		{
			return false;
		}
		if(path == null)
		{
			path = toCachePath(hhcEntry.path);
			if(!isInCacheDir(path))
			{
				return false;
			}
		}
		File sm = new File(path);
		BufferedOutputStream os;
		FileOutputStream fos;
		
		// An existing file is treated as already extracted and is not rewritten.
		if(sm.exists())
		{
			return true;
		}
		sm = new File(ByteUtil.getParentPath(path));
		if(!sm.exists())
		{
			sm.mkdirs();				
		}
		if(!sm.exists())
		{
			return false;
		}
		fos = new FileOutputStream(path);
		os = new BufferedOutputStream(fos);		
		// Goes through writeHtmlEntry, so compressed content gets line breaks added after tags.
		boolean r = writeHtmlEntry(os, hhcEntry);		
		fos.close();
		return r;
	}
	
	/**
	 * Must be called before open: it resets both entry lists and the hhc entry, creates the
	 * parsing helpers once, and derives cacheDir from the root and the package path.
	 */
	public void init(String path, String chmDirRoot)
	{
		chmPath = path;
		rootDir = chmDirRoot;
		
		if(htmlEntries == null)
		{
			htmlEntries = new ArrayList<ChmEntry>();
		}
		else
		{
			htmlEntries.clear();
		}
		if(fileEntries == null)
		{
			fileEntries = new ArrayList<ChmEntry>();
		}
		else
		{
			fileEntries.clear();
		}
		
		if(header == null)
		{
			header = new ChmHeader();
		}
		if(directory == null)
		{
			directory = new ItspHeader();
		}
		if(lzxControl == null)
		{
			lzxControl = new LzxControlData();
		}
		if(blockTable == null)
		{
			blockTable = new ResetTableHeader();
		}
		if(blockCache == null)
		{
			blockCache = new LzxDecoder();
		}
		
		// An empty root becomes "/", and any other root gets a trailing '/', so cacheDir is always
		// root + '/' + hash.
		int rootLen = rootDir.length();
    	if(rootLen <= 0)
    	{
    		rootDir = "/";
    	}
    	else if(rootDir.charAt(rootLen-1) != '/')
    	{
    		rootDir = rootDir + '/';
    	}
    	hhcEntry = null;
    	cacheDir = rootDir + getMD5Dir();
		stopped = false;
		opened = false;
	}
	
	/**
	 * Return if chm file is open.
	 */
	public boolean isOpen()
	{
		return opened;
	}
	
	/**
	 * Return if the specified file corresponding the 
	 * current file object.
	 */
	public boolean isChmFile(String chmFilePath)
	{
		if(opened)
		{
			if(chmPath.equals(chmFilePath))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Return if stopped;
	 */
	public boolean isStopped()
	{
		return stopped;
	}
	
	/**
	 * Open and parse a chm package. If writeAll is true then 
	 * the method creates the dirs of the entries in the cache dir.
	 */
	public boolean open(boolean writeAll) throws IOException
	{
		ChmEntry entry = null;
		
		// before open file, just close the previous file
		close();
		
		// open file
		file = new RandomAccessFile(chmPath, "r");

		// read the header
		if (header.read(file) == false) {
			return false;
		}
		
		// read the directory
		file.seek(header.indexOffset);
		// The directory header is read from header.indexOffset; its fields give the chunk count
		// (reserved3) and the chunk size (indexOffset).
		if (directory.read(file) == false) {
			return false;
		}
		
		PmglHeader pmgl = new PmglHeader();
    	byte mark[] = new byte[4];
    	// One buffer is reused for every listing chunk; it holds the chunk bytes that follow the
    	// 4-byte mark and the pmgl header.
    	byte [] dir = new byte [directory.indexOffset - 20];
    	for (int i = 0; i < directory.reserved3 && !stopped; i++) 
    	{		
    		file.read(mark, 0, 4);
    		// Only chunks marked "PMGL" are parsed; any other chunk is skipped by its remaining
    		// indexOffset - 4 bytes.
    		if ((mark[0] == (byte)'P') && 
    		    (mark[1] == (byte)'M') && 
    		    (mark[2] == (byte)'G') && 
    		    (mark[3] == (byte)'L')) 
    		{
    			if (pmgl.read(file) == false) 
    			{
    				return false;
    			}
    			
    			file.read(dir, 0, directory.indexOffset - 20);    				 		
    			int appendix = 0;
    			// readEntry returns the offset after the entry it parsed; parsing stops once that
    			// offset reaches the chunk length minus pmgl.version minus 20.
    			while (!stopped && appendix < directory.indexOffset - pmgl.version - 20) 
    			{
    				entry = new ChmEntry();
    				appendix = entry.readEntry(dir, appendix, header.charset);    				
    				
    				// The four storage entries are kept apart from both lists because
    				// readEntryBytes and the write methods use them to locate and decode
    				// compressed data.
    				if (entry.path.equals(PATH_SPAN_INFO)) 
    				{    		
    					spanInfoEntry = entry;
    				} 
    				else if (entry.path.equals(PATH_RESET_TABLE)) 
    				{    					
    					resetTableEntry = entry;
    				} 
    				else if (entry.path.equals(PATH_CONTENT)) 
    				{
    					contentEntry = entry;    					
    				} 
    				else if (entry.path.equals(PATH_CONTROL_DATA)) 
    				{    					
    					controlDataEntry = entry;
    				} 
    				else if (entry.isHtml()) 
    				{
    					htmlEntries.add(entry);
    				} 
    				else 
    				{
    					if(entry.isHhc())
    					{
    						hhcEntry = entry;
    					}
    					fileEntries.add(entry);
    				}

    				/** Create dir if writeAll is true. */
    				if(writeAll && entry.isDir())
    				{
    					// Creates each directory entry under cacheDir when writeAll is set, so
    					// that the extract methods can later open files inside them.
    					File f = new File(cacheDir + entry.path);
    					if(isInCacheDir(f.getPath()) && !f.exists())
    					{
    						f.mkdirs();
    					}
    				}   				
    			} /** End of while. */     			
    		} /** End of if. */
    		else 
    		{
        		file.skipBytes(directory.indexOffset - 4); 
    	    }
        } /** End of for. */
    	
    	// The /#SYSTEM text is read after all entries are known, since readTitle searches
    	// fileEntries.
    	indexHtml = readTitle();
    	if(indexHtml != null)
    	{
    		indexHtml = indexHtml.trim();
    	}

		// read block table.
		file.seek(header.dataOffset + resetTableEntry.offset);
		// The reset table and control data are stored uncompressed, so they are read at
		// header.dataOffset plus the entry offset.
		if (blockTable.read(file, resetTableEntry.size) == false)
		{
			return false;
		}
		
		// read control data
		file.seek(header.dataOffset + controlDataEntry.offset);
		if (lzxControl.read(file) == false)
		{
			return false;
		}
		
		// opened becomes true only after every step above succeeded; an early false return leaves
		// it false.
		blockCache.initWindow(lzxControl.getWindowSize());
		opened = true;
		return true;
	}
	
	public void stop()
	{
		stopped = true;
	}
	
	public boolean writeFile(OutputStream os, String path) throws IOException
	{
		ChmEntry obj;
		
		// Non-html entries must be files with an exact path match. Html entries are matched by
		// path alone.
		for(int i = 0; i < fileEntries.size(); i++)
		{
			obj = fileEntries.get(i);
			if(obj.isFile())
			{
				if(path.equals(obj.path))
				{
					return writeEntryData(os, obj);
				}
			}
		}
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			obj = htmlEntries.get(i);
			if(path.equals(obj.path))
			{
				return writeEntryData(os, obj);
			}
		}
		ErrorInfo.getInstance().report(1, "Chm", "getFile", "Not found file path:"+path);
		return false;
	}
	
	/**
	 * Write object file info.
	 */
	public boolean writeEntry(OutputStream os, ChmEntry obj) throws IOException
	{
		return writeEntryData(os, obj);
	}
	
	public void close() throws IOException
	{
		if(file != null)
		{
			file.close();
		}
		opened = false;
	}
	
	public boolean writeHtmlEntry(OutputStream os, ChmEntry obj) throws IOException
	{
		byte[] rawData;
		int startOffs, endOffs;
		int startBlock, endBlock;
		int startBlockOffs, endBlockOffs;
		int newOffs;
		int resetBlock;
		int nextBlock;
		
		// Starts outside quotes so that tags in the markup, not '>' inside attribute values, get
		// line breaks.
		inQuote = true;
		if(obj.level == 0)
		{
			rawData = new byte[obj.size];
			file.seek(header.dataOffset + obj.offset);
	    	file.read(rawData, 0, obj.size);
	    	os.write(rawData);
	    	os.flush();
	    	return true;
		}
		
		/** 
		 * Compressed file.
		 */
		startOffs = obj.offset;
		endOffs = startOffs + obj.size;
		
		startBlock = (int)(startOffs / blockTable.windowSize);
		endBlock =  (int)(endOffs / blockTable.windowSize);;
		startBlockOffs = (int)(startOffs % blockTable.windowSize);
		endBlockOffs = (int)(endOffs % blockTable.windowSize);
		resetBlock = startBlock - (startBlock % lzxControl.resetInterval);
		newOffs = 0;
		nextBlock = startBlock;
		// Carries whether the previous chunk ended with '>', so writeWithQuotes can add the break
		// that falls across a block boundary.
		boolean prevEndsWithTag = false;
		
		if(startBlock == blockCache.getBlockNo())
		{
			/** 
			 * Prepared.
			 */					
			newOffs = endBlockOffs - startBlockOffs;
			if(startBlock != endBlock)
			{
				newOffs = (int)(blockTable.windowSize - startBlockOffs);
			}
			// Block selection mirrors readEntryBytes, but the bytes are streamed through
			// writeWithQuotes instead of being collected.
			prevEndsWithTag = writeWithQuotes(os, blockCache.getContent(), startBlockOffs, newOffs, false);
    		nextBlock++;
		}
		else
    	{
    		if (startBlock != blockCache.getBlockNo() + 1)
    		{    		
    			blockCache.resetBlock(resetBlock);
    			for (int j = resetBlock; j < startBlock; j++)
    			{
    				decompressBlock(j);    				
    				if(!blockCache.decode(j, decodeBuffer, (int)(blockTable.windowSize)))
    				{
    					return false;
    				}
    			}
    		}
    	}
    	
    	for(int k = nextBlock; k <= endBlock; k++)
    	{
    		if(k%lzxControl.resetInterval == 0)
    		{
    			blockCache.resetBlock(k);
    		}
    		decompressBlock(k);    				
    		if(!blockCache.decode(k, decodeBuffer, (int)(blockTable.windowSize)))
			{
    			return false;
			}
    		
			if(k == startBlock)
			{
				/** 
				 * Prepared.
				 */
				newOffs = endBlockOffs - startBlockOffs;
				if(startBlock != endBlock)
				{
					newOffs = (int)(blockTable.windowSize - startBlockOffs);
				}
				prevEndsWithTag = writeWithQuotes(os, blockCache.getContent(), startBlockOffs, newOffs, prevEndsWithTag);
			}
			else if(k == endBlock)
			{		
				prevEndsWithTag = writeWithQuotes(os, blockCache.getContent(), 0, endBlockOffs, prevEndsWithTag);
			}
			else
			{		
				prevEndsWithTag = writeWithQuotes(os, blockCache.getContent(), 0, blockCache.getContent().length, prevEndsWithTag);
			}
    	}
    	os.flush();
    	return true;
	}
	
	public boolean extractDirFile(String path, long size, String dest) throws IOException
	{
		ChmEntry entry;
		
		for(int i = 0; i < htmlEntries.size(); i++)
		{
			entry = htmlEntries.get(i);
			// The path is matched as a prefix, at index 0 or after a leading '/', so "/a" also
			// matches "/abc.htm". The first such html entry is used.
			int idx = entry.path.indexOf(path);
			if(idx == 0 || (idx == 1 && entry.path.charAt(0) == '/') )
			{
				// A caller-supplied size equal to the entry size counts as already extracted, and
				// the method returns true without writing.
				if(size == entry.size)
				{
					return true;
				}
				if(dest == null)
				{
					dest = toCachePath(entry.path);
					if(!isInCacheDir(dest))
					{
						return false;
					}
				}
				File file = new File(ByteUtil.getParentPath(dest));
				if (!file.exists())
				{
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(dest);
				BufferedOutputStream os = new BufferedOutputStream(fos);
				boolean r = writeEntryData(os, entry);
				fos.close();
				return r;
			}
		}
		return false;
	}
	
	public boolean writeEntryData(OutputStream os, ChmEntry obj) throws IOException
	{
		byte[] rawData;
		int startOffs, endOffs;
		int startBlock, endBlock;
		int startBlockOffs, endBlockOffs;
		int newOffs;
		int resetBlock;
		int nextBlock;
		
		if(obj.level == 0)
		{
			rawData = new byte[obj.size];
			file.seek(header.dataOffset + obj.offset);
	    	file.read(rawData, 0, obj.size);
	    	os.write(rawData);
	    	os.flush();
	    	return true;
		}
		
		/** 
		 * Compressed file.
		 */
		startOffs = obj.offset;
		endOffs = startOffs + obj.size;
		
		startBlock = (int)(startOffs / blockTable.windowSize);
		endBlock =  (int)(endOffs / blockTable.windowSize);;
		startBlockOffs = (int)(startOffs % blockTable.windowSize);
		endBlockOffs = (int)(endOffs % blockTable.windowSize);
		resetBlock = startBlock - (startBlock % lzxControl.resetInterval);
		newOffs = 0;
		nextBlock = startBlock;
		
		if(startBlock == blockCache.getBlockNo())
		{
			/** 
			 * Prepared.
			 */					
			newOffs = endBlockOffs - startBlockOffs;
			if(startBlock != endBlock)
			{
				newOffs = (int)(blockTable.windowSize - startBlockOffs);
			}
    		// This method is writeHtmlEntry without the quote handling: bytes are written
    		// unchanged, block by block.
    		os.write(blockCache.getContent(), startBlockOffs, newOffs);
    		nextBlock++;
		}
		else
    	{
    		if (startBlock != blockCache.getBlockNo() + 1)
    		{    		
    			blockCache.resetBlock(resetBlock);
    			for (int j = resetBlock; j < startBlock; j++)
    			{
    				decompressBlock(j);
    				if(!blockCache.decode(j, decodeBuffer, (int)(blockTable.windowSize)))
    				{
    					return false;
    				}
    			}
    		}
    	}
    	
    	for(int k = nextBlock; k <= endBlock; k++)
    	{
    		if(k%lzxControl.resetInterval == 0)
    		{
    			blockCache.resetBlock(k);
    		}
    		decompressBlock(k);    				
    		if(!blockCache.decode(k, decodeBuffer, (int)(blockTable.windowSize)))
			{
    			return false;
			}
    		
			if(k == startBlock)
			{
				/** 
				 * Prepared.
				 */
				newOffs = endBlockOffs - startBlockOffs;
				if(startBlock != endBlock)
				{
					newOffs = (int)(blockTable.windowSize - startBlockOffs);
				}
				os.write(blockCache.getContent(), startBlockOffs, newOffs);
			}
			else if(k == endBlock)
			{		
				os.write(blockCache.getContent(), 0, endBlockOffs);
			}
			else
			{		
				os.write(blockCache.getContent(), 0, blockCache.getContent().length);
			}
    	}
    	os.flush();   
    	return true;
	}
	
	public boolean extractFileEntry(String path, long size, String dest) throws IOException
	{
		ChmEntry entry;
		
		for(int i = 0; i < fileEntries.size(); i++)
		{
			entry = fileEntries.get(i);
			// Same prefix rule as extractDirFile, applied to fileEntries with no isFile check.
			int idx = entry.path.indexOf(path);
			if(idx == 0 || (idx == 1 && entry.path.charAt(0) == '/') )
			{
				if(size == entry.size)
				{
					return true;
				}
				if(dest == null)
				{
					dest = toCachePath(entry.path);
					if(!isInCacheDir(dest))
					{
						return false;
					}
				}
				File file = new File(ByteUtil.getParentPath(dest));
				if (!file.exists())
				{
					file.mkdirs();
				}
				FileOutputStream fos = new FileOutputStream(dest);
				BufferedOutputStream os = new BufferedOutputStream(fos);
				boolean r = writeEntryData(os, entry);
				fos.close();
				return r;
			}
		}
		return false;
	}
	
	/**
	 * Write len bytes of content starting at off, adding a line break after each '>'
	 * that is not already followed by one while inQuote is set.
	 * Return if the last written byte is '>'.
	 */
	public boolean writeWithQuotes(OutputStream os, final byte[] content, int off, int len, boolean priorInQuote) throws IOException
	{
		// An empty range writes nothing and passes the previous tag state through.
		if(len <= 0)
		{
			return priorInQuote;
		}
		// Completes a break deferred from the previous chunk when that chunk ended with '>' and
		// the text is still outside quotes, unless this chunk already starts with CR or LF.
		if(priorInQuote && inQuote)
		{
			if(content[off] != '\r' && content[off] != '\n')
			{
				os.write('\n');
			}
		}
		
		int start = off;
		int end = len + start - 1;
		byte curChar = 0;
		byte nextChar = 0;
		int idx = start;
		
		// Stops one byte short so that content[idx + 1] stays within the range. The last byte is
		// written and checked for '"' after the loop.
		for(; idx < end; idx++)
		{
			curChar = content[idx];
			if(curChar == '\"')
			{
				inQuote = !inQuote;
				continue;
			}
			// Pending bytes up to and including the '>' are written, followed by '\n'. For
			// example, "a>b" outside quotes comes out as "a>", a newline, then "b".
			if(inQuote && curChar == '>')
			{
				nextChar = content[idx + 1];
				if(nextChar != '\r' && nextChar != '\n')
				{
					os.write(content, start, idx - start + 1);
					os.write('\n');
					start = idx + 1;
				}
			}
		}
		
		// Writes whatever follows the last inserted break, including the final byte.
		if(start <= end)
		{
			os.write(content, start, end - start + 1);
		}
		
		// A '"' in the final byte still toggles inQuote, and a final '>' is reported so the next
		// chunk can add the break.
		curChar = content[end];
		if(curChar == '\"')
		{
			inQuote = !inQuote;
		}
		return content[end] == '>';
	}
}
