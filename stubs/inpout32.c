/*
 * Stand-in for the inpout32 port-I/O library and the till board's I/O ports behind it.
 * Each port address is one byte of the port file: its path is in the environment variable
 * INPOUT32_PORTS, or "ports.bin" in the working directory. Inp32 reads the byte anew on every
 * call (0 where nothing was written yet); Out32 writes the low byte of data. Opening or closing
 * the drawer is writing its sensor byte into that file.
 */
#include <stdio.h>
#include <stdlib.h>

static FILE *openPorts(const char *mode)
{
	const char *path = getenv("INPOUT32_PORTS");
	return fopen(path != NULL ? path : "ports.bin", mode);
}

short Inp32(short address)
{
	int val = 0;
	FILE *f = openPorts("rb");
	if (f != NULL)
	{
		if (fseek(f, (unsigned short) address, SEEK_SET) == 0)
		{
			val = fgetc(f);
		}
		fclose(f);
	}
	return (short) (val == EOF ? 0 : val);
}

void Out32(short address, short data)
{
	FILE *f = openPorts("r+b");
	if (f == NULL)
	{
		f = openPorts("w+b");
	}
	if (f != NULL)
	{
		fseek(f, (unsigned short) address, SEEK_SET);
		fputc(data & 0xFF, f);
		fclose(f);
	}
}
