#!/bin/sh
# STAND-IN for a removable USB drive (a device this machine does not have): a disk image made into a
# loop block device with an ext4 file system, mounted. With stubs/bin first on PATH, usbdrivedetector
# lists it as a USB drive and the client reads and writes /dev/loopN for real. Run as root.
#   stubs/usb-drive.sh insert IMAGE MOUNTDIR [SIZE_MB]   makes the image if missing, prints the device
#   stubs/usb-drive.sh remove IMAGE MOUNTDIR
set -e
image=$2
mountdir=$3
case "$1" in
    insert)
        if [ ! -e "$image" ]; then
            truncate -s "${4:-32}M" "$image"
            mkfs.ext4 -q -L VMEDIA -E lazy_itable_init=0,lazy_journal_init=0 "$image"
        fi
        device=$(losetup -f --show "$image")
        mkdir -p "$mountdir"
        mount "$device" "$mountdir"
        echo "$device"
        ;;
    remove)
        umount "$mountdir"
        for device in $(losetup -j "$image" | cut -d: -f1); do
            losetup -d "$device"
        done
        ;;
    *)
        echo "usage: $0 insert IMAGE MOUNTDIR [SIZE_MB] | remove IMAGE MOUNTDIR" >&2
        exit 2
        ;;
esac
