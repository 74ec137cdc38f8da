#!/bin/sh
# The sample job's program, staged in by the runner: prints its rank, its greeting from the
# environment and its arguments.
echo "rank $OMPI_COMM_WORLD_RANK: $GREETING $*"
